/*
 * Holds one device record as a mutable, serializable value object: a numeric id, a token, client,
 * brand and model strings, the owning userId, a type code and two int time values. Every field is
 * public and also has a getter and setter pair, so callers can read or write either way with the
 * same effect. The nine-argument constructor is the only constructor, so every instance starts
 * with all values supplied by the caller.
 */
package com.melvivo.baimiao.domain;

import java.io.Serializable;

public class DeviceManger implements Serializable {
    /**
     * Declared explicitly, so Java serialization compares this value instead of one computed from
     * the class shape; it must be raised by hand when field changes make older serialized data
     * incompatible.
     */
    public static final long serialVersionUID = 1L;
    public int id;
    public String token;
    public String client;
    public String brand;
    public String model;
    public int userId;
    public int type;
    /**
     * updatedTime and createdTime are plain ints that the class neither sets nor checks, so
     * whatever the caller passes, zero included, is stored unchanged.
     */
    public int updatedTime;
    public int createdTime;

    public DeviceManger(int id, String token, String client, String brand, String model, int userId, int type, int updatedTime, int createdTime) {
        this.id = id;
        this.token = token;
        this.client = client;
        this.brand = brand;
        this.model = model;
        this.userId = userId;
        this.type = type;
        this.updatedTime = updatedTime;
        this.createdTime = createdTime;
    }

    public String getBrand() {
        return brand;
    }

    public String getClient() {
        return client;
    }

    public int getCreatedTime() {
        return createdTime;
    }

    public int getId() {
        return id;
    }

    public String getModel() {
        return model;
    }

    public String getToken() {
        return token;
    }

    public int getType() {
        return type;
    }

    public int getUpdatedTime() {
        return updatedTime;
    }

    public int getUserId() {
        return userId;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public void setCreatedTime(int createdTime) {
        this.createdTime = createdTime;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUpdatedTime(int updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes and a null one prints as the text null; numbers
        // print bare.
        return "DeviceManger{" +
                "id=" + id +
                ", token='" + token + '\'' +
                ", client='" + client + '\'' +
                ", brand='" + brand + '\'' +
                ", model='" + model + '\'' +
                ", userId=" + userId +
                ", type=" + type +
                ", updatedTime=" + updatedTime +
                ", createdTime=" + createdTime +
                '}';
    }

    /**
     * Static accessor, so it returns the same constant 1 without needing an instance.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
