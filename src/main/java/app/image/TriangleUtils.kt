/*
 * Provides plane geometry helpers: the Euclidean distance between two points, and a triangle's
 * area from its three vertices using Heron's formula.
 */
package app.image

import kotlin.math.sqrt

/**
 * 三角形计算
 */
class TriangleUtils {

    companion object {

        fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
            return sqrt(((x1 - x2) * (x1 - x2)).toDouble() + (y1 - y2).toDouble() * (y1 - y2).toDouble()).toFloat()
        }


        fun triangleArea(
            x1: Float, y1: Float,
            x2: Float, y2: Float,
            x3: Float, y3: Float
        ): Float {

            val a = distance(x1, y1, x2, y2)
            val b = distance(x1, y1, x3, y3)
            val c = distance(x2, y2, x3, y3)

            val p = (a + b + c) / 2

            // For (0,0), (3,0), (0,4): a=3, b=4, c=5, p=6, so the area is sqrt(6*3*2*1) = 6.
            // Collinear points make one factor zero.
            return sqrt(p * (p - a) * (p - b) * (p - c))
        }
    }
}
