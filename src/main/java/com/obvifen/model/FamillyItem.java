/*
 * One entry of a report list: score, suggestion and date, all kept as text.
 */
package com.obvifen.model;

/**
 * 家人报告列表的一项。
 */
public class FamillyItem {
    public String fraction;//分数
    public String suggestion;//建议
    public String date;
}
