/*
 * Shows a centered dialog listing devices with their serials and the serials of their strainers.
 * newInstance puts the list in the arguments. onCreateDialog reads it from the saved state if
 * there is one and otherwise from the arguments, and onSaveInstanceState writes it back under the
 * same key. After binding the RecyclerView, initViews adds a divider and a DeviceSnAdapter with
 * two row layouts. convert fills each row: one layout shows the first strainer's serial, and the
 * other has a slot for each known strainer model code.
 */
package biz.obroza.newwindtools.ui.school;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import biz.obroza.newwindtools.R;
import biz.obroza.newwindtools.adapter2.BaseListAdapter;
import biz.obroza.newwindtools.adapter2.ListSource;
import biz.obroza.newwindtools.adapter.CommonViewHolder;
import biz.obroza.newwindtools.model.resp.device.DeviceInfo;
import biz.obroza.newwindtools.view.decoration.DividerDecoration;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

public class DeviceSnDialogFragment extends DialogFragment {
  @BindView(R.id.listView) RecyclerView listView;
  DeviceSnAdapter adapter;
  /**
   * Used by onCreateDialog, the adapter and onSaveInstanceState. It stays null when neither bundle
   * yields the list, because any exception thrown while reading it is ignored.
   */
  ArrayList<DeviceInfo> deviceList;

  private void initViews() {
    listView.setLayoutManager(new LinearLayoutManager(getContext()));
    listView.addItemDecoration(new DividerDecoration.Builder(getContext()).setColor(Color.parseColor("#f3f3f3"))
        .setSizeRes(R.dimen.y1)
        .build());
    // Items where isNewWindCategory() is true get type 2, others type 1, for two types in all. Type 1
    // uses the cyclone layout, and any other type uses the newwind layout.
    adapter = new DeviceSnAdapter(getContext(), deviceList, new ListSource<DeviceInfo>() {
      @Override public int getItemViewType(int position, DeviceInfo item) {
        return item.isNewWindCategory() ? 2 : 1;
      }

      @Override public int getViewTypeCount() {
        return 2;
      }

      @Override public int getLayoutId(int viewType) {
        return viewType == 1 ? R.layout.device_cyclone_sn_dialog_item
            : R.layout.device_newwind_sn_dialog_item;
      }
    });
    listView.setAdapter(adapter);
  }

  /**
   * Puts the list into the arguments, so a recreated fragment can read it back in onCreateDialog().
   */
  public static DeviceSnDialogFragment newInstance(ArrayList<DeviceInfo> list) {
    DeviceSnDialogFragment fragment = new DeviceSnDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putParcelableArrayList("INSTANCE_DEVICE_LIST", list);
    fragment.setArguments(bundle);
    return fragment;
  }

  @NonNull @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Dialog dialog = new Dialog(getActivity());

    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(R.layout.device_sn_dialog_fragment);

    dialog.setCanceledOnTouchOutside(true);

    final Window window = dialog.getWindow();
    window.setBackgroundDrawable(null);
    WindowManager.LayoutParams params = window.getAttributes();
    params.gravity = Gravity.CENTER;
    params.width = getResources().getDimensionPixelOffset(R.dimen.x304);
    window.setAttributes(params);

    ButterKnife.bind(this, dialog);
    try {
      // Saved state wins over the arguments, so after recreation the list written in
      // onSaveInstanceState is used.
      if (savedInstanceState != null) {
        deviceList = savedInstanceState.getParcelableArrayList("INSTANCE_DEVICE_LIST");
      } else {
        deviceList = getArguments().getParcelableArrayList("INSTANCE_DEVICE_LIST");
      }
    } catch (Exception e) {
      // ignore
    }
    // Must follow both the bind and the list read, because initViews uses listView and hands
    // deviceList to the adapter.
    initViews();

    return dialog;
  }

  /**
   * Writes the same key that onCreateDialog() reads, so the list survives recreation.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelableArrayList("INSTANCE_DEVICE_LIST", deviceList);
  }


  /**
   * A static nested class, so it keeps no reference to the fragment. Rows use the view type and
   * layout that the ListSource gives them, and convert fills them.
   */
  private static class DeviceSnAdapter extends BaseListAdapter<DeviceInfo> {
    public DeviceSnAdapter(Context context, List<DeviceInfo> data, ListSource<DeviceInfo> source) {
      super(context, data, source);
    }

    @Override public void convert(CommonViewHolder holder, int position, int viewType,
        DeviceInfo item) {
      try {
        if (viewType == 1) {
          // The device number counts from 1, so position 0 shows 1 after the prefix, followed by
          // the nickname.
          holder.setText(R.id.deviceNameTv, "设备" + (position + 1) + ": " + item.nickName);
          holder.setText(R.id.deviceSnTv, item.sn);
          // Only the first strainer's serial is shown; a null or empty list sets the text to "",
          // so a recycled row shows no old serial.
          holder.setText(R.id.screenSnTv, item.strainers != null && !item.strainers.isEmpty()
              ? item.strainers.get(0).sn
              : "");
        } else {
          holder.setText(R.id.deviceNameTv, "设备" + (position + 1) + ": " + item.nickName);
          holder.setText(R.id.deviceSnTv, item.sn);
          View carbonLayout = holder.findView(R.id.carbonLayout);
          // Reset on every bind so a recycled row does not keep the carbon row or the serials of a
          // previous item. It becomes visible only when a strainer matches getCarbonStrainerCode().
          // Unmatched codes are ignored, and a later match overwrites an earlier one.
          carbonLayout.setVisibility(View.GONE);
          holder.setText(R.id.lowScreenSnTv, "");
          holder.setText(R.id.midScreenSnTv, "");
          holder.setText(R.id.highScreenSnTv, "");
          holder.setText(R.id.uvScreenSnTv, "");
          // Each known code is the receiver of equals, so a null modelCode matches none of them
          // and is never dereferenced.
          if (item.strainers != null) {
            for (DeviceInfo.StrainersBean bean : item.strainers) {
              String code = bean.modelCode;
              if (DeviceInfo.StrainersBean.getLowStrainerCode().equals(code)) {
                holder.setText(R.id.lowScreenSnTv, bean.sn);
              } else if (DeviceInfo.StrainersBean.getMidStrainerCode().equals(code)) {
                holder.setText(R.id.midScreenSnTv, bean.sn);
              } else if (DeviceInfo.StrainersBean.getHighStrainerCode().equals(code)) {
                holder.setText(R.id.highScreenSnTv, bean.sn);
              } else if (DeviceInfo.StrainersBean.getCarbonStrainerCode().equals(code)) {
                carbonLayout.setVisibility(View.VISIBLE);
                // carbonScreenSnTv is not reset above. Its old text stays hidden unless this
                // branch makes the layout visible again, and that branch also overwrites the text.
                holder.setText(R.id.carbonScreenSnTv, bean.sn);
              } else if (DeviceInfo.StrainersBean.getUvStrainerCode().equals(code)) {
                holder.setText(R.id.uvScreenSnTv, bean.sn);
              }
            }
          }
        }
      } catch (Exception e) {
        //ignore
      }
    }
  }
}
