package com.garvorix.max_library.tensorflow

/**
 * 数据返回信息
 */
class PBResultBean(
        /**
         * 是否成功返回
         */
        var isOk: Boolean = false,
        /**
         * 返回类型是key_point 点类 还是 box_info 最小外接矩形
         */
        var type: String = "",
        /**
         * 稀疏矩阵 向量
         */
        var data: FloatArray = FloatArray(0),
        /**
         * 故障信息
         */
        var errmsg: String = ""
) {
    /**
     * 稀疏矩阵的另一个name..另一个还没启用
     */
    var data2 = FloatArray(0)
}
