package com.evbenix.activity;

// 推送控制,WeChartActivity只声明了字段
public class PushControl {
}
