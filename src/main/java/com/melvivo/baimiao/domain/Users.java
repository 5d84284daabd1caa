/*
 * List response of users: code, message and an ArrayList of UserInfo. The count arrives in message
 * as a String and must be parsed, for example "12" with Integer.parseInt. A message that is not a
 * number makes parseInt throw NumberFormatException.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 用户列表返回（如打赏用户）：message 为人数，value 为用户。
 */
public class Users implements Serializable {
    public static final long serialVersionUID = 1L;
    public int code;
    public String message;
    public ArrayList<UserInfo> value;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<UserInfo> getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Users{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }
}
