/*
 * Command-line lookup where the first argument names the app and an optional second names the
 * environment. With no arguments args[0] throws, and a lookup that finds nothing prints null.
 */
package com.galnovex.iuap.example;

import com.galnovex.iuap.utils.ServiceDiscoverUtils;

/**
 * 示例：打印参数所指应用（及环境）的服务地址
 *
 */
public class LookupExample {

    public static void main(String[] args) {
        System.out.println(args.length > 1 ? ServiceDiscoverUtils.lookupServiceByAppName(args[0], args[1])
                : ServiceDiscoverUtils.lookupServiceByAppName(args[0]));
    }
}
