/*
 * Contract for components that supply a map of extra HTTP header names to values.
 */
package com.galnovex.iuap.context;

import java.util.Map;

public interface IHttpHeadersProvider {
    /**
     * 获取需额外传递的http请求头-值键值对
     *
     * @return
     */
    Map<String, String> fetchExtHeaders();
}
