/*
 * Declares the HTTP endpoints as a Retrofit interface, with paths relative to the base URL that
 * ServerApi supplies. All but one are POST calls whose request object is sent as a JSON body;
 * calls without parameters still send an empty ReqNone. Each returns an RxJava Observable wrapping
 * a RespBase envelope, typed by its data where that data is read and raw where only the status
 * matters. Nothing is sent until the Observable is subscribed.
 */
package biz.obroza.newwindtools.net.api;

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

import java.util.List;
import java.util.Map;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;

import rx.Observable;

public interface ApiService {
    @POST("timestamp/get/1")
    Observable<RespBase<RespSysTime>> fetchSysTime(@Body ReqNone empty);

    @POST("school/list")
    Observable<RespBase<List<SchoolInfo>>> listSchools(@Body ReqNone paras);

    @POST("user/login")
    Observable<RespBase<RespLogin>> login(@Body ReqLogin body);

    @POST("device/scan")
    Observable<RespBase<DeviceInfo>> scanDevice(@Body ReqDeviceSN req);

    /**
     * Raw RespBase: callers get the status envelope without a typed data field.
     */
    @POST("device/out/scan")
    Observable<RespBase> scanOutDevice(@Body ReqDeviceSN req);

    @POST("device/strainer/change")
    Observable<RespBase> changeStrainer(@Body ReqDeviceUnLock req);

    @POST("class/list")
    Observable<RespBase<List<ClassInfo>>> listClasses(@Body ReqClasses body);

    @POST("class/detail")
    Observable<RespBase<RespClassDetail>> classDetail(@Body ReqClassDetail req);

    @POST("class/device/add")
    Observable<RespBase> addDevice(@Body ReqClassDeviceChange req);

    @POST("class/device/remove")
    Observable<RespBase> removeDevice(@Body ReqClassDeviceChange req);

    @POST("user/checkExpire/1")
    Observable<RespBase> checkExpire(@Body ReqNone req);

    /**
     * The only GET: the map's entries go into the URL query string, not into a body.
     */
    @GET("version/queryVersion/1")
    Observable<RespBase<RespUpdate>> queryVersion(@QueryMap Map<String, String> req);
}
