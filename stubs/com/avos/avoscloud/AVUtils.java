// Stands in for LeanCloud's SDK JSON helper (com.avos.avoscloud.AVUtils), over fastjson.
package com.avos.avoscloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class AVUtils {
    public static String jsonStringFromObjectWithNull(Object object) {
        return JSON.toJSONString(object, SerializerFeature.WriteMapNullValue);
    }
}
