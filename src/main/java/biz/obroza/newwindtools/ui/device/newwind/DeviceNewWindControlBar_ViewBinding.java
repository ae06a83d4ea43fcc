/*
 * Wires the five buttons of a DeviceNewWindControlBar: switch, mode, speed, UV and kid lock. For
 * each button the constructor finds the view by id in the source view, casts it to
 * AppCompatImageView, stores it in the target's matching field and attaches a click listener that
 * calls the target's handler. Each view is also kept in a private field so unbind can later detach
 * its listener. unbind may run only once: it nulls the target's fields, removes every listener and
 * drops the target.
 */
package biz.obroza.newwindtools.ui.device.newwind;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import biz.obroza.newwindtools.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DeviceNewWindControlBar_ViewBinding<T extends DeviceNewWindControlBar> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can clear the listener, because unbind nulls the target's own field for
   * this view first.
   */
  private View switchBtnView;

  private View modeBtnView;

  private View speedBtnView;

  private View uvBtnView;

  private View kidLockBtnView;

  @UiThread
  public DeviceNewWindControlBar_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is absent from source, and the description string names
    // the field and handler in that error.
    view = Utils.findRequiredView(source, R.id.deviceControlSwitchBtn, "field 'controlSwitchIv' and method 'clickSwitch'");
    target.controlSwitchIv = Utils.castView(view, R.id.deviceControlSwitchBtn, "field 'controlSwitchIv'", AppCompatImageView.class);
    switchBtnView = view;
    // All DebouncingOnClickListener instances share one gate, so after a click on any of these
    // buttons a second click is dropped until the gate reopens on the main thread. The anonymous
    // class captures the constructor's final target parameter, not the field.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSwitch();
      }
    });
    view = Utils.findRequiredView(source, R.id.deviceControlModeBtn, "field 'controlModeIv' and method 'clickMode'");
    target.controlModeIv = Utils.castView(view, R.id.deviceControlModeBtn, "field 'controlModeIv'", AppCompatImageView.class);
    modeBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickMode();
      }
    });
    view = Utils.findRequiredView(source, R.id.deviceControlSpeedBtn, "field 'controlSpeedIv' and method 'clickSpeed'");
    target.controlSpeedIv = Utils.castView(view, R.id.deviceControlSpeedBtn, "field 'controlSpeedIv'", AppCompatImageView.class);
    speedBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickSpeed();
      }
    });
    view = Utils.findRequiredView(source, R.id.deviceControlUvBtn, "field 'controlUvIv' and method 'clickUv'");
    target.controlUvIv = Utils.castView(view, R.id.deviceControlUvBtn, "field 'controlUvIv'", AppCompatImageView.class);
    uvBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickUv();
      }
    });
    view = Utils.findRequiredView(source, R.id.deviceControlKidLockBtn, "field 'controlKidLockIv' and method 'clickLock'");
    target.controlKidLockIv = Utils.castView(view, R.id.deviceControlKidLockBtn, "field 'controlKidLockIv'", AppCompatImageView.class);
    kidLockBtnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickLock();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call finds target already null and throws here, before it can dereference the view
    // fields that the first call nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.controlSwitchIv = null;
    target.controlModeIv = null;
    target.controlSpeedIv = null;
    target.controlUvIv = null;
    target.controlKidLockIv = null;

    // Removing each listener breaks the reference from the view to the anonymous class that holds
    // target.
    switchBtnView.setOnClickListener(null);
    switchBtnView = null;
    modeBtnView.setOnClickListener(null);
    modeBtnView = null;
    speedBtnView.setOnClickListener(null);
    speedBtnView = null;
    uvBtnView.setOnClickListener(null);
    uvBtnView = null;
    kidLockBtnView.setOnClickListener(null);
    kidLockBtnView = null;

    this.target = null;
  }
}
