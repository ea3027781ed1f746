/*
 * Joins the non-null arguments with dots, e.g. joinName("a", null, "b") gives "a.b". It returns an
 * empty string when every argument is null or none are given.
 */
package com.priteno.cameraremoteround.utils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    public static String joinName(String...names) {
        List<String> validNames = new ArrayList<>();
        for(String name : names){
            if(name!=null){
                validNames.add(name);
            }
        }
        if(validNames.isEmpty()){
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(validNames.get(0));
        for(int i = 0; i < validNames.size()-1; i++){
            stringBuilder.append(".");
            stringBuilder.append(validNames.get(i+1));
        }
        return stringBuilder.toString();
    }
}
