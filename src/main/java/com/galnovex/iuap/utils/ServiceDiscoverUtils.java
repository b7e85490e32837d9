/*
 * Keeps an in-memory map from marathon_id to service records, fetched over HTTP from an app-manage
 * endpoint, and answers host:port lookups from it. Class loading performs a first refresh and
 * starts a daemon thread that refreshes again at a fixed interval. Each refresh first asks a
 * timestamp endpoint whether the server data is newer than what was last loaded, and skips the
 * full download if it is not. A refresh builds a fresh map and swaps the volatile reference, so
 * lookups read one complete snapshot without locking.
 */
package com.galnovex.iuap.utils;

import com.galnovex.iuap.dto.ServiceDto;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务发现查询类
 *
 */
public class ServiceDiscoverUtils {

    static final Logger LOGGER = LoggerFactory.getLogger(ServiceDiscoverUtils.class);

    /**
     * Replaced as a whole on each successful refresh and never modified in place; volatile makes
     * the new map visible to lookup threads.
     */
    private static volatile Map<String,ServiceDto> SERVICES_CONFIG = new HashMap<String,ServiceDto>();

    /**
     * Both URLs are fixed once at class load from the ServiceConfigHostPort property.
     */
    private static final String SERVICE_CONFIG_FETCH_URL = "http://"+PropertyUtil.getPropertyByKey("ServiceConfigHostPort")+"/app-manage/v1/marathon/selfapp";
    private static final String CONFIG_UPDATE_TS_URL = "http://"+PropertyUtil.getPropertyByKey("ServiceConfigHostPort")+"/app-manage/v1/marathon/selfapp/updatetime";

    private static final Thread timerThread;

    private static final String CURR_ENV_NAME = PropertyUtil.getPropertyByKey("EnvName");

    /**
     * Server timestamp of the data currently loaded; it starts at 0, so the first refresh that
     * gets a positive timestamp always downloads.
     */
    private static final AtomicInteger LAST_UPDATE_TS = new AtomicInteger();

    static {
        // A failed first fetch must not abort class initialization, or every later use of the
        // class would fail; refreshServiceConfig has already logged the error.
        try {
            refreshServiceConfig();
        } catch (RuntimeException e) {
            // 首次拉取失败已记录日志，仍启动定时任务重试
        }
        timerThread = new Thread(new Runnable(){
            @Override
            public void run() {
                // The default interval is 5 minutes in milliseconds; a TimerTaskInteval property
                // made only of digits overrides it as a count of minutes, e.g. "10" gives 600000.
                long timerTaskInteval = 1000 * 60 * 5;
                String timerTaskIntevalStr = PropertyUtil.getPropertyByKey("TimerTaskInteval");
                if (NumberUtils.isDigits(timerTaskIntevalStr)){
                    timerTaskInteval = 1000L * 60 * Integer.parseInt(timerTaskIntevalStr);
                }
                while (true) {
                    try {
                        // Sleeping first means the first timed refresh runs one interval after
                        // startup; catching Exception keeps the loop alive after failed refreshes
                        // or interrupts.
                        Thread.sleep(timerTaskInteval);
                        refreshServiceConfig();
                    }catch(Exception e){
                        LOGGER.error("",e);
                    }
                }
            }
        }, ServiceDiscoverUtils.class.getSimpleName()+"TimerTask");
        // Daemon, so this endless loop does not keep the JVM from exiting.
        timerThread.setDaemon(true);
        timerThread.start();
    }

    /**
     * 查询服务的端口及所在主机地址，如果查询不到则返回null
     * @param appName
     * @param env
     * @return
     */
    public static String lookupServiceByAppName(String appName, String env){
        if (null == env) throw new IllegalArgumentException("Parameter 'env' is required.");

        String ret = null;
        // e.g. env "prod" and appName "order" give the key "/prod/order"; null is returned when no
        // entry exists.
        String marathonId = "/" + env + "/" + appName;
        ServiceDto dto = SERVICES_CONFIG.get(marathonId);
        if(null != dto){
            ret = dto.getServiceHostPort();
        }
        return ret;
    }

    /**
     * 查询服务的端口及所在主机地址，如果查询不到则返回null
     * @param appName
     * @return
     */
    public static String lookupServiceByAppName(String appName){
        // Uses the EnvName property; if it is unset, the check above throws
        // IllegalArgumentException.
        return lookupServiceByAppName(appName, CURR_ENV_NAME);
    }

    /**
     * 刷新服务发现缓存数据
     */
    private static synchronized void refreshServiceConfig() {
        // Runs under the class lock, so the startup refresh and the timer thread never overlap.
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            LOGGER.info("Begin to refresh service config [{}]...",dateFormat.format(new Date()));
            String json = HttpTookit.doGet(CONFIG_UPDATE_TS_URL,null);
            Map<String, Integer> updateTsMap = JsonUtils.OBJECT_MAPPER.readValue(json, Map.class);
            Integer updateTs = updateTsMap.get("time");

            // A missing "time" field forces a full download; otherwise a local timestamp equal to
            // or newer than the server's, e.g. 105 against 105, ends the refresh early.
            if (null == updateTs) {
                LOGGER.error("获取服务注册信息时间戳接口失败，返回消息为：{}。即将强制拉取服务注册信息.", json);
            } else {
                if (LAST_UPDATE_TS.get() >= updateTs) {
                    LOGGER.info("本机的缓存时间戳是最新的，无需拉取最新配置, 本机时间戳:{}, 服务器时间戳：{}", LAST_UPDATE_TS.get(),updateTs);
                    return;
                }
            }

            json = HttpTookit.doGet(SERVICE_CONFIG_FETCH_URL,null);
            List<ServiceDto> services = JsonUtils.readJsonCollection(json, ArrayList.class, ServiceDto.class);

            Map<String,ServiceDto> tmpServiceConfigs = new HashMap<String,ServiceDto>();
            for (ServiceDto service:services){
                String serviceHostPort = service.getServiceHostPort();
                // Services with no usable host:port or a blank id are dropped; on duplicate ids
                // the later entry wins.
                if(null!=serviceHostPort && StringUtils.isNotBlank(service.getMarathon_id())){
                    tmpServiceConfigs.put(service.getMarathon_id(),service);
                }
            }

            SERVICES_CONFIG = tmpServiceConfigs;
            Integer primaryTs = null;

            // The timestamp advances only after the map swap, so a failed download leaves it
            // unchanged and the next run retries; without a server timestamp it stays as it was.
            if(null!=updateTs) {
                primaryTs = LAST_UPDATE_TS.getAndSet(updateTs);
            }
            LOGGER.info("Refresh service config completed, primary updateTs:{}, current updateTs:{}, [{}]...", primaryTs, updateTs,dateFormat.format(new Date()));
        }
        catch (Exception e){
            // Logged here and rethrown wrapped, so both the static initializer and the timer loop
            // see the failure.
            LOGGER.error("",e);
            throw new RuntimeException(e);
        }
    }
}
