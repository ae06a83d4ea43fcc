package biz.obroza.newwindtools.model.resp;

/**
 * Desc. 升级应答
 */
public class RespUpdate {

    /*是否强制升级*/
    public boolean forceUpdate;
    /*升级信息*/
    public String updateLog;
    /*版本号*/
    public String versionName;
    /*版本编码*/
    public int versionCode;
    /*下载地址*/
    public String downloadPath;
    /*文件大小*/
    public int size;
    /*MD5校验值*/
    public String md5sum;

}
