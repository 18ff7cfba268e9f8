/*
 * Singleton that maps a command name to a Response subclass and creates a fresh instance of that
 * subclass by reflection on each call. Only two names are registered. Any other name gives null,
 * and so does a class whose no-argument construction fails; that failure is only logged.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.HashMap;

public class ResponseFactory {

    private HashMap<String, Class<?>> commandMap = new HashMap<String, Class<?>>();

    private ResponseFactory() {
        commandMap.put("FirstChallengeRequestCommand", FirstChallengeResponse.class);
        commandMap.put("SecondChallengeRequestCommand", SecondChallengeResponse.class);
    }

    public static ResponseFactory getInstance() {
        return ResponseFactoryHolder.INSTANCE;
    }

    public Response createResponse(String cmd) {
        if (commandMap.containsKey(cmd)) {
            try {
                // newInstance needs an accessible no-argument constructor, and
                // SecondChallengeResponse declares a public one.
                return (Response) commandMap.get(cmd).newInstance();
            } catch (Exception e) {
                LogUtils.logInfo("newSpecificResponse Exception");
            }
        }
        return null;
    }

    private static class ResponseFactoryHolder {

        public static ResponseFactory INSTANCE = new ResponseFactory();
    }

}
