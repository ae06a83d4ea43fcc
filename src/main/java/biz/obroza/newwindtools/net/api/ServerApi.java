/*
 * Wraps ApiService so callers pass plain values instead of building request objects. The shared
 * service is created once when the class loads, against a base URL read from the
 * newwindtools.cloud system property or a default. Most wrappers return the untouched Observable,
 * leaving threads and subscription to the caller; syncTime, unlockStrainer and checkUpdate
 * subscribe themselves and return a Subscription to cancel with unsubscribeQuietly, while
 * checkExpire only adds schedulers. Where schedulers are set, the request runs on the io scheduler
 * and results arrive on the Android main thread.
 */
package biz.obroza.newwindtools.net.api;

import biz.obroza.newwindtools.net.http.RetrofitProvider;
import biz.obroza.newwindtools.model.req.GetReq;
import biz.obroza.newwindtools.model.req.ReqNone;
import biz.obroza.newwindtools.model.req.account.ReqLogin;
import biz.obroza.newwindtools.model.req.device.ReqDeviceSN;
import biz.obroza.newwindtools.model.req.device.ReqDeviceUnLock;
import biz.obroza.newwindtools.model.req.school.ReqClassDetail;
import biz.obroza.newwindtools.model.req.school.ReqClassDeviceChange;
import biz.obroza.newwindtools.model.req.school.ReqClasses;
import biz.obroza.newwindtools.model.resp.RespBase;
import biz.obroza.newwindtools.model.resp.RespSysTime;
import biz.obroza.newwindtools.model.resp.RespUpdate;
import biz.obroza.newwindtools.model.resp.account.RespLogin;
import biz.obroza.newwindtools.model.resp.device.DeviceInfo;
import biz.obroza.newwindtools.model.resp.school.ClassInfo;
import biz.obroza.newwindtools.model.resp.school.RespClassDetail;
import biz.obroza.newwindtools.model.resp.school.SchoolInfo;
import biz.obroza.newwindtools.ui.MyApplication;
import biz.obroza.newwindtools.utils.SpUtils;

import com.lichfaker.common.utils.LogUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Subscription;
import rx.Observable;
import rx.functions.Action1;
import rx.Subscriber;

public class ServerApi {

    public final static ApiService service;

    static {
        // RetrofitProvider keeps the first Retrofit it builds, so this base URL applies to every
        // later service it creates.
        service = RetrofitProvider.create(System.getProperty("newwindtools.cloud", "https://cloud.example/airmapTools/tool/v1/"), ApiService.class);
    }

    public static Observable<RespBase<RespLogin>> login(String name, String pass) {
        return service.login(new ReqLogin(name, pass));
    }

    /**
     * 用于校正服务器与本地时间差值
     */
    public static Subscription syncTime() {
        // subscribeOn moves the request to io wherever it sits in the chain; observeOn then hands
        // the result to the main thread.
        return service.fetchSysTime(new ReqNone())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new Action1<RespBase<RespSysTime>>() {
                    @Override
                    public void call(RespBase<RespSysTime> base) {
                        // Only a zero code counts as success; other codes leave the stored offset
                        // as it was.
                        if (base.code == 0) {
                            RespSysTime respSysTime = base.data;
                            long timestamp = respSysTime.timestamp;
                            // Offset is local minus server time: local 1,000,500 ms against server
                            // 1,000,000 ms stores 500, so the device clock runs 500 ms ahead.
                            MyApplication.timestamp = System.currentTimeMillis() - timestamp;
                            // Persisted under SP_TIME_OFF in the DqcServerTool preferences as well
                            // as kept in memory.
                            SpUtils.getInstance(MyApplication.appContext, "DqcServerTool")
                                    .put("SP_TIME_OFF", MyApplication.timestamp);
                            LogUtils.d("sysTime:" + timestamp);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failures are only logged, so the previous offset stays in effect.
                        LogUtils.e(throwable.getMessage());
                    }
                });
    }

    public static Observable<RespBase<List<SchoolInfo>>> fetchSchools() {
        return service.listSchools(new ReqNone());
    }

    public static Observable<RespBase<List<ClassInfo>>> fetchClasses(String schoolId) {
        return service.listClasses(new ReqClasses(schoolId));
    }

    public static Observable<RespBase<RespClassDetail>> fetchClassDetail(String id) {
        return service.classDetail(new ReqClassDetail(id));
    }

    public static Observable<RespBase> addDeviceToClass(String classId, String sn) {
        return service.addDevice(new ReqClassDeviceChange(classId, sn));
    }

    public static Observable<RespBase> removeDeviceFromClass(String classId, String sn) {
        return service.removeDevice(new ReqClassDeviceChange(classId, sn));
    }

    public static Observable<RespBase<DeviceInfo>> scanDevice(String sn) {
        return service.scanDevice(new ReqDeviceSN(sn));
    }

    public static Observable<RespBase> scanOutDevice(String sn) {
        return service.scanOutDevice(new ReqDeviceSN(sn));
    }

    /**
     * Subscribes at once with the caller's callbacks, which then run on the main thread.
     */
    public static Subscription unlockStrainer(ReqDeviceUnLock req, Action1<RespBase> success, Action1<Throwable> error) {
        return service.changeStrainer(req)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(success, error);
    }

    /**
     * Returns an Observable with schedulers set but not subscribed, so no request is made until
     * the caller subscribes.
     */
    public static Observable<RespBase> checkExpire() {
        ReqNone req = new ReqNone();
        return service.checkExpire(req)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io());
    }

    /**
     * timeOut 毫秒
     */
    public static Subscription checkUpdate(String channelName, long timeOut, Subscriber<RespBase<RespUpdate>> subscriber) {
        GetReq req = new GetReq();
        req.addParam("channelName", channelName);
        // delay holds the response for timeOut milliseconds after it arrives; it does not cut off
        // a slow request.
        return service.queryVersion(req.getParams())
                .delay(timeOut, TimeUnit.MILLISECONDS)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(subscriber);
    }

    public static void unsubscribeQuietly(Subscription subscription) {
        // Null-safe and repeatable: an already unsubscribed handle is left alone.
        if (subscription != null && !subscription.isUnsubscribed())
            subscription.unsubscribe();
    }
}
