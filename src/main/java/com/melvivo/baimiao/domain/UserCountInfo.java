/*
 * Serializable response envelope: an int code, a message and a UserCountValue that groups one
 * UserCount with a list of Order entries. UserCountValue and UserCount are inner (non-static)
 * classes, so each instance holds a hidden reference to an enclosing UserCountInfo. Creating one
 * takes an outer instance, as in info.new UserCount(…). Serializing an inner instance also writes
 * that enclosing object, and Java serialization resolves the resulting cycle between outer.value
 * and the inner object's outer reference.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;
import java.util.ArrayList;

public class UserCountInfo implements Serializable {

    public int code;
    public String message;
    public UserCountValue value;

    public UserCountInfo(int code, String message, UserCountValue value) {
        this.code = code;
        this.message = message;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public UserCountValue getValue() {
        return value;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setValue(UserCountValue value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "UserCountInfo{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", value=" + value +
                '}';
    }

    public static final long serialVersionUID = 1L;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }


    /**
     * This inner class needs an existing UserCountInfo to construct, for example info.new
     * UserCountValue(count, list), which matters for any code that deserializes JSON into it.
     */
    public class UserCountValue implements Serializable {

        public UserCount userCount;
        /**
         * The only constructor always overwrites this empty list with its argument, so passing
         * null leaves orders null.
         */
        public ArrayList<Order> orders = new ArrayList<>();

        public UserCountValue(UserCount userCount, ArrayList<Order> orders) {
            this.userCount = userCount;
            this.orders = orders;
        }

        public ArrayList<Order> getOrders() {
            return orders;
        }

        public UserCount getUserCount() {
            return userCount;
        }

        public void setOrders(ArrayList<Order> orders) {
            this.orders = orders;
        }

        public void setUserCount(UserCount userCount) {
            this.userCount = userCount;
        }

        @Override
        public String toString() {
            // The orders list prints through ArrayList.toString, which calls each Order's
            // toString; an empty list prints orders=[] and a null list prints orders=null.
            return "UserCountValue{" +
                    "userCount=" + userCount +
                    ", orders=" + orders +
                    '}';
        }

        /**
         * An inner class may declare this static field because a static final long with a constant
         * initializer is a compile-time constant.
         */
        public static final long serialVersionUID = 1L;

    }

    /**
     * This inner class declares no serialVersionUID, so serialization derives one from its
     * structure, and that includes the hidden outer reference.
     */
    public class UserCount implements Serializable {

        public int id;
        public int userId;
        public int allCount;
        public int buyCount;
        public int type;

        /**
         * All five parameters are ints matched by position: UserCount(1, 42, 10, 3, 0) sets
         * allCount 10 and buyCount 3, and swapping those two arguments still compiles.
         */
        public UserCount(int id, int userId, int allCount, int buyCount, int type) {
            this.id = id;
            this.userId = userId;
            this.allCount = allCount;
            this.buyCount = buyCount;
            this.type = type;
        }

        public int getAllCount() {
            return allCount;
        }

        public int  getBuyCount() {
            return buyCount;
        }

        public int getId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public int getUserId() {
            return userId;
        }

        public void setAllCount(int allCount) {
            this.allCount = allCount;
        }

        public void setBuyCount(int buyCount) {
            this.buyCount = buyCount;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setType(int type) {
            this.type = type;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        @Override
        public String toString() {
            return "UserCount{" +
                    "id=" + id +
                    ", userId=" + userId +
                    ", allCount=" + allCount +
                    ", buyCount=" + buyCount +
                    ", type=" + type +
                    '}';
        }
    }

}
