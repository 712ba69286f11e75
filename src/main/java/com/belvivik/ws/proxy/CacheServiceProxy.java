/*
 * Gives callers plain key-value access to the remote cache through CacheClient. Both constructors
 * register that client with the base ServiceProxy as its last client. read and write forward
 * directly to the client's get and set.
 */
package com.belvivik.ws.proxy;

import android.content.Context;

import com.belvivik.ws.client.common.CacheClient;

public class CacheServiceProxy extends ServiceProxy {

  private CacheClient client = new CacheClient(getManager());

  public CacheServiceProxy(Context context) {
    super(context);
    setLastClient(client);
  }

  public CacheServiceProxy(ServiceProxyManager manager) {
    super(manager);
    setLastClient(client);
  }

  public <T> T read(String key, Class<T> clazz) {
    return client.get(key, clazz);
  }

  public String write(Object data, Integer cacheValidityInSeconds) {
    return client.set(data, cacheValidityInSeconds);
  }


}
