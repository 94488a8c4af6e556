/*
 * Base holder for the raw dmi status integer, which the result models here extend.
 */
package com.welviro.dmi.models;

public class DmiStatus {
    private Integer dmiStatusInt;

    public DmiStatus(Integer dmiStatusInt){
        this.dmiStatusInt = dmiStatusInt;
    }

    public Integer getDmiStatusValue(){
        return dmiStatusInt;
    }
}
