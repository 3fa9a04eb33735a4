package com.garvorix.max_library.business_license

data class BusinessLicenseDataBean(
    val Address: String, // 地址
    // 项目
    val Business: String, // 经营范围
    // 金额
    val Capital: String, // 注册资本
    // 类型
    val ComposingForm: String, // 类型
    // 公司名称
    val Name: String, // 企业名称
    // 时间
    val Period: String, // 营业期限
    // 法人
    val Person: String, // 法定代表人
    // 证件号码
    val RegNum: String, // 统一社会信用代码
    // 时间
    val SetDate: String, // 注册日期
    // 类型
    val Type: String, // 营业执照类型

    var imgPath: String, // 图片路径
)
