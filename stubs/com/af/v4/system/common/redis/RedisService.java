package com.af.v4.system.common.redis;

import java.util.Collection;
import java.util.Set;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import redis.clients.jedis.RedisClient;
import redis.clients.jedis.params.SetParams;

/**
 * 替身：代替厂商 common-redis 模块中的Redis服务，基于Jedis连接真实的Redis，只含本库用到的成员。
 * 地址取自配置 redis.host、redis.port（默认 localhost:6379）。
 */
@Component
public class RedisService implements AutoCloseable {

    private final RedisClient client;

    public RedisService(@Value("${redis.host:localhost}") String host, @Value("${redis.port:6379}") int port) {
        this.client = RedisClient.create(host, port);
    }

    /**
     * @return 存储的JSON对象，不存在返回null
     */
    public Object get(String key) {
        String value = client.get(key);
        return value == null ? null : new JSONObject(value);
    }

    public void set(String key, JSONObject value) {
        client.set(key, value.toString());
    }

    public void delete(String key) {
        client.del(key);
    }

    public Set<String> getKeys(String pattern) {
        return client.keys(pattern);
    }

    public void deleteList(Collection<String> keys) {
        if (!keys.isEmpty()) {
            client.del(keys.toArray(new String[0]));
        }
    }

    /**
     * 持有分布式锁执行回调，锁保存在 "lock:" + key 下，其他调用方等待锁释放
     * @return 回调的返回值
     */
    public <T> T lock(String key, Supplier<T> fun) {
        String lockKey = "lock:" + key;
        while (client.set(lockKey, "1", SetParams.setParams().nx().px(30000)) == null) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("等待锁被中断：" + lockKey, e);
            }
        }
        try {
            return fun.get();
        } finally {
            client.del(lockKey);
        }
    }

    public void lock(String key, Runnable fun) {
        lock(key, () -> {
            fun.run();
            return null;
        });
    }

    @Override
    public void close() {
        client.close();
    }
}
