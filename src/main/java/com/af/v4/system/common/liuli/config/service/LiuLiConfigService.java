/*
 * Looks up configuration documents for the current tenant, application and environment. It checks
 * the local LRU cache and Redis first, then the remote "af-system" logic service, and last the
 * cloud config endpoint. Content fetched from the cloud for a single config is precompiled and
 * written back to Redis, the local cache and the database. In get, a cache miss takes a Redis lock
 * on the cache key and checks the cache again inside the lock before going further. getAll reads
 * the namespace listing through the same chain and reshapes it into a name-to-content object. In
 * the DEV environment the cache and database layers are skipped, so every lookup reaches the
 * cloud.
 */
package com.af.v4.system.common.liuli.config.service;

import cn.hutool.cache.Cache;
import cn.hutool.cache.CacheUtil;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * <p>
 *    liuli配置中心服务
 * </p>
 *
 */
@Service
public class LiuLiConfigService {

    private static final String GET_CONFIG_PATH = "/liuli/logic/getConfigByClient";
    /**
     * Config name meaning "the whole namespace": with it, the cloud request carries no configName,
     * and its response is neither precompiled nor written back.
     */
    private static final String NAMESPACE_CONFIGS_KEY = "_nameSpaceGroup_";
    /**
     * Static, so one LRU holding at most 100 entries is shared by every instance in the JVM; keys
     * include the tenant, so tenants do not collide.
     */
    private static final Cache<String, JSONObject> LIULI_CONFIG_LOCAL_CACHE = CacheUtil.newLRUCache(100);
    private static final Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);

    /**
     * Static and set by each constructor call; it stays null until a bean is built, and
     * getConfigByCache dereferences it, so the service must be constructed before use.
     */
    private static EnvType envType = null;

    private final LiuLiUtil liuLiUtil;
    private final ApplicationUtils applicationUtils;
    private final RedisService redisService;

    private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

    public LiuLiConfigService(LiuLiUtil liuLiUtil, ApplicationUtils applicationUtils, RedisService redisService,
                              DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory) {
        this.liuLiUtil = liuLiUtil;
        this.applicationUtils = applicationUtils;
        this.redisService = redisService;
        this.dynamicFeignClientFactory = dynamicFeignClientFactory;

        // 静态保存当前环境
        envType = applicationUtils.getEnvType();
    }



    /**
     * 获取liuli配置中心的某个命名空间文件内容
     * @param configName    配置文件名称（不要添加文件后缀）
     * @return              不存在返回null，存在返回对应的JSON对象
     */
    public JSONObject get(String configName){
        // Passes false, so a missing config is logged as a warning and null is returned instead of
        // throwing.
        return get(configName, false);
    }



    /**
     * 获取liuli配置中心的某个命名空间所有文件内容
     * @return              结构为：
     *                      {
     *                         存储库名称: Json内容
     *
     *                         "deptQueryOUTINFO.xml": {
     *                              "MAP"         : "data",
     *                              "depth"       : "1",
     *                              "outFormat"   : "3",
     *                              "methodName"  : "deptQuery",
     *                              "baseProp"    : "1v",
     *                              "calculateProp": "1",
     *                              "modifyProp"  : "0",
     *                              "exempts"     : [],
     *                              "outFormatter": {
     *                                  "NULL": 1
     *                              }
     *                          }
     *                      }
     */
    public JSONObject getAll(){
        // Same default as get(String): a missing namespace listing gives null.
        return getAll(false);
    }




    /**
     * 获取liuli配置中心的某个命名空间文件内容
     * @param configName                    配置文件名称（不要添加文件后缀）
     * @param isThrowExceptionOnConfigNotFound  当不存在该配置文件时是否抛出异常，true则抛出，否则返回null【默认：false】
     * @return  不存在返回null，存在返回对应的JSON对象
     */
    public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound){

        // 先从缓存中获取配置
        return getConfigByCache(configName, key -> {

            // 当缓存内没有时，使用全局分布式锁锁定，避免多线程请求导致缓存击穿
            return redisService.lock(key, () -> {

                // 获取配置文件
                return getConfigByCache(configName, key2 -> {
                    //  置于缓存中查询不到，到数据库查询
                    return getConfigByDatabase(configName, () -> {
                        //  置于数据库中查询也不到，到云端请求
                        return getConfigByRequest(configName, result -> {
                            // Reached only when the cloud answers with a non-200 code; the null
                            // returned here passes back out through the lock and cache layers and
                            // is not cached.
                            if(! isThrowExceptionOnConfigNotFound){
                                LOGGER.warn("获取配置失败，相关信息：" + result);
                                return null;
                            }
                            // Rethrows with the cloud response's own message and code, so the
                            // caller sees the remote failure reason.
                            throw new ServiceException(result.getMsg(), result.getCode());
                        }, true); // 到云端请求，并预编译
                    });

                });
            });
        });
    }

    /**
     * 获取liuli配置中心的某个命名空间所有文件内容
     * @param isThrowExceptionOnConfigNotFound 当不存在该配置文件时是否抛出异常，true则抛出，否则返回null【默认：false】
     * @return 以配置文件名称为键、配置内容为值的JSON对象
     */
    public JSONObject getAll(Boolean isThrowExceptionOnConfigNotFound){

        // The listing is fetched like any config, under the sentinel name, so it goes through the
        // same cache, lock, database and cloud layers.
        JSONObject namespaceConfigs = get(NAMESPACE_CONFIGS_KEY, isThrowExceptionOnConfigNotFound);
        if(namespaceConfigs == null){
            return null;
        }
        // The listing must hold a "value" array; getJSONArray throws a JSONException if that key
        // is absent.
        JSONArray configs = namespaceConfigs.getJSONArray("value");
        JSONObject result =  new JSONObject();

        // Each entry's "name" becomes a key; for example [{name:"a.xml",content:{x:1}}] becomes
        // {"a.xml":{x:1}}, and a repeated name overwrites the earlier entry.
        configs.forEach(value -> {
            // The cast assumes every array element is a JSON object.
            JSONObject valueObj = (JSONObject) value;
            result.put(valueObj.getString("name"), valueObj.getJSONObject("content"));
        });

        return result;
    }


    /**
     * 从缓存中获取配置内容
     * @param configName        配置文件名称（不要添加文件后缀）
     * @param notFoundFun       查询不到时的回调方法
     * @return                  配置文件内容
     */
    private JSONObject getConfigByCache(String configName, Function<String, JSONObject> notFoundFun){

        // 获取租户及命名空间名称
        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        // Example: tenant "t1", application "app", environment value "prod" and config "x" give
        // "LiuLiConfigCache@t1_app_prod_x".
        String configCacheKey = this.getConfigCacheKey(tenantName, namespaceName, envType.getValue(), configName);


        // Stays null in DEV, so the callback always runs there.
        JSONObject configContent = null;

        // 从缓存中获取数据（开发环境不使用缓存）
        // 先从本地缓存查询，本地缓存没有再从Redis查询
        if(envType != EnvType.DEV){
            configContent = LIULI_CONFIG_LOCAL_CACHE.get(configCacheKey);

            if(configContent == null){
                // Redis is read only on a local miss, and its result is copied into the local
                // cache so the next lookup skips Redis.
                configContent = (JSONObject) redisService.get(configCacheKey);
                LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, configContent);
            }
        }


        // 缓存数据为空时，执行回调方法
        return configContent != null ? configContent : notFoundFun.apply(configCacheKey);
    }

    /**
     * 从数据库获取配置内容
     * @param configName        配置文件名称（不要添加文件后缀）
     * @param notFoundFun       未找到文件时的回调方法
     * @return                  配置文件内容
     */
    private JSONObject getConfigByDatabase(String configName, Supplier<JSONObject> notFoundFun){
        // In DEV the database layer is skipped and the cloud fallback runs at once.
        if(envType == EnvType.DEV){
            return notFoundFun.get();
        }


        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        // The environment is read again from applicationUtils here rather than from the static
        // envType.
        String environment = applicationUtils.getEnvType().getValue();

        // 组装请求内容
        JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);       //  租户名称
        params.put("namespaceName", namespaceName);     //  命名空间名称
        params.put("environment", environment);     //  环境名称
        params.put("configName", configName);       //  配置文件名称

        try{
            // 发送请求
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");

            // Runs the "getLiuLiConfig" logic on the remote service, passing the parameters as a
            // JSON string.
            R<Object> result = remoteLogicService.run("getLiuLiConfig", params.toString(), "inner");
            // A non-200 code is only logged; control falls through to the cloud fallback at the
            // end.
            if (result.getCode() != 200) {
                LOGGER.error("服务请求出错，状态码：{}，错误原因：{}", result.getCode(), result.getMsg());
            } else {
                JSONObject jsonRes = result.parseResponseJson();
                // The stored config is a JSON string under data.content; when it is absent, the
                // cloud fallback runs.
                String contentStr = jsonRes.getJSONObject("data").optString("content",null);
                if(contentStr != null){
                    JSONObject content = new JSONObject(contentStr);

                    // 将查询结果添加到缓存中
                    addCache(tenantName, namespaceName, environment, configName,  content);

                    // 返回查询到的结果
                    return content;
                }
            }
        }catch (Throwable e){
            // Any throwable, including JSON parse errors, is logged and swallowed, so the cloud
            // fallback still runs.
            LOGGER.error("服务请求失败:"+e.getMessage());
        }

        // Reached both when the database has no content and after an error.
        return notFoundFun.get();
    }


    /**
     * 从云端获取配置内容
     * @param configName 配置文件名称（不要添加文件后缀）
     * @param notFoundFun 请求失败时的回调方法
     * @param isPrecompile 是否预编译
     *                      false：不预编译，返回原生配置内容
     *                      true：预编译，编译结果会保存到缓存和数据库中
     * @return                  配置文件内容
     */
    private JSONObject getConfigByRequest(String configName, Function<R<JSONObject>, JSONObject> notFoundFun, Boolean isPrecompile){

        String tenantName = applicationUtils.getTenantName();
        String namespaceName = applicationUtils.getApplicationName();
        String environment = applicationUtils.getEnvType().getValue();

        // False only for the namespace sentinel; this flag controls both the request shape and
        // whether precompiling and write-back happen.
        boolean hasConfigName = ! Objects.equals(configName, NAMESPACE_CONFIGS_KEY);


        // 发送请求
        JSONObject params = new JSONObject();
        // This request names the tenant field "tenantUUID", whereas the database requests use
        // "tenantName"; both carry the same tenant name.
        params.put("tenantUUID", tenantName);       //  租户名称
        params.put("namespaceName", namespaceName);     //  命名空间名称
        params.put("environment", environment);     //  环境名称
        if(hasConfigName){
            params.put("configName", configName);       //  配置文件名称
        }

        String requestPath = liuLiUtil.getCloudUrl() + GET_CONFIG_PATH;
        // The response body is parsed as JSON, so a non-JSON body throws here and never reaches
        // notFoundFun.
        String cloudConfig = RestTools.post(requestPath, params);
        R<JSONObject> result = R.build(new JSONObject(cloudConfig));


        if(result.getCode() == 200){
            JSONObject data = result.getData();
            // A single config comes back under data.content; the namespace listing is the whole
            // data object.
            JSONObject content = hasConfigName ? data.getJSONObject("content") : data;

            // 给content添加命名空间的全局属性
            String module = data.optString("module", null);
            // org.json drops a key put with a null value, so when "module" is missing, globalProp
            // becomes an empty object.
            content.put("globalProp", new JSONObject().put("module", module));
            // 预编译后将数据添加到缓存和数据库中
            if(isPrecompile && hasConfigName){
                // The "type" field in the response picks the parser that turns the raw content
                // into its compiled form.
                LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
                content = ConfigParser.build(type).parse(content);

                // The cache and the database both get the parsed form, so later get hits return it
                // without parsing again.
                addCache(tenantName, namespaceName, environment, configName,  content);
                addDatabase(tenantName, namespaceName, environment, configName,  content);
            }

            // 返回查询到的结果
            return content;
        }

        // 请求失败时执行回调方法
        return notFoundFun.apply(result);
    }


    /**
     * 从云端获取配置内容
     * @param configName 配置文件名称（不要添加文件后缀）
     * @return     原生配置文件内容
     */
    public JSONObject getNativeConfigByRequest(String configName){

        // 发送请求并返回内容
        return getConfigByRequest(configName, result -> {
            // Native lookups always throw on a non-200 response and never touch the cache or
            // database.
            throw new ServiceException(result.getMsg(), result.getCode());
        }, false);
    }



    /**
     * 往缓存中添加liuli的配置
     * @param configName    配置文件名称（不要添加文件后缀）
     * @param content 配置内容
     */
    public void addCache(String tenantName, String namespaceName, String environment, String configName, JSONObject content){

        // 获取配置文件在缓存中的key
        String configCacheKey = getConfigCacheKey(tenantName, namespaceName, environment, configName);

        // DEV keeps nothing in either cache, matching the lookup path.
        if(envType != EnvType.DEV){

            // 更新缓存
            redisService.set(configCacheKey, content);
            // Updating the local cache too lets this JVM see the new content at once; local caches
            // in other JVMs are not touched here.
            LIULI_CONFIG_LOCAL_CACHE.put(configCacheKey, content);
        }
    }


    /**
     * 往数据库中添加liuli的配置
     * @param configName    配置文件名称（不要添加文件后缀）
     * @param content 配置内容
     */
    public void addDatabase(String tenantName, String namespaceName, String environment, String configName, JSONObject content){

        if(envType == EnvType.DEV){
            return;
        }

        JSONObject params = new JSONObject();
        params.put("tenantName", tenantName);       //  租户名称
        params.put("namespaceName", namespaceName);     //  命名空间名称
        params.put("environment", environment);     //  环境名称
        params.put("configName", configName);       //  配置文件名称
        // The content is nested as an object and then sent, with the rest of the parameters, as
        // one JSON string.
        params.put("configContent", content);         //  配置内容

        try{
            // 发送请求
            RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");

            // The response is ignored; failures show up only through the catch below.
            remoteLogicService.run("addLiuLiConfig", params.toString(), "inner");
        }catch (Throwable e){
            LOGGER.error("服务请求失败:"+e.getMessage());
        }
    }


    /**
     * 从缓存中移除liuli的配置
     * @param configName    配置文件名称（不要添加文件后缀）
     */
    public void removeCache(String namespaceName, String environment, String configName){

        // 获取配置文件在缓存中的key
        String configCacheKey = getConfigCacheKey("*", namespaceName, environment, configName);

        // 删除所有
        redisService.lock(configCacheKey, () -> {
            // This deletes the Redis key named by the sentinel constant itself, not a prefixed
            // cache key.
            redisService.delete(NAMESPACE_CONFIGS_KEY);
            // The "*" tenant makes a pattern, for example "LiuLiConfigCache@*_app_prod_x", so the
            // matching keys of every tenant are removed.
            redisService.deleteList(redisService.getKeys(configCacheKey));
        });

        // 更新缓存（本地缓存只保存当前租户的配置）
        LIULI_CONFIG_LOCAL_CACHE.remove(getConfigCacheKey(applicationUtils.getTenantName(), namespaceName, environment, configName));
    }


    /**
     * 获取某个配置文件的缓存名称
     * @param configName 配置文件名称（不要添加文件后缀）
     * @return key
     */
    private String getConfigCacheKey(String tenantName, String namespaceName, String environment, String configName){

        // 拼接缓存key
        return "LiuLiConfigCache@" + tenantName + "_" + namespaceName + "_" + environment + "_" + configName;
    }
}
