/*
 * Holds a 3x4 affine transform, a 3x3 linear part plus a translation column, that maps a point p
 * to L·p + D, as calculatePerspective spells out. It can be built from quaternions, axis-angle
 * turns, scales, camera placements or texture-coordinate layouts. The composing methods rotate,
 * scale, translate and multiply(other) each apply the new step after the existing transform, so a
 * chain of calls runs in the order written; createCamera's translate-then-turn sequence relies on
 * this. The inverse helpers use the transpose of the 3x3 part, so they give a true inverse only
 * while that part is a pure rotation.
 */
package com.allabex.game.runetek5.math

import com.allabex.game.runetek5.movement.CoordinateSpace
import com.allabex.game.runetek5.utils.MathUtils
import kotlin.math.cos
import kotlin.math.sin

class Matrix43 {
    /**
     * The letter x, y or z picks the output row. A, B and C multiply input x, y and z, and D is
     * the translation added to that row.
     */
    var xA = 0f  // m00
    var yA = 0f  // m10
    var zA = 0f  // m20

    var xB = 0f  // m01
    var yB = 0f  // m11
    var zB = 0f  // m21

    var xC = 0f  // m02
    var yC = 0f  // m12
    var zC = 0f  // m22

    var xD = 0f  // m03
    var yD = 0f  // m13
    var zD = 0f  // m23

    companion object {
        /**
         * A single shared instance whose contents are whatever its last user left, so overwrite or
         * reset it before reading.
         */
        @JvmField
        val TEMP: Matrix43 = Matrix43()
    }

    /**
     * Starts as the identity, so a new matrix leaves points unchanged.
     */
    constructor() {
        reset()
    }

    constructor(source: Matrix43) {
        copyFrom(source)
    }

    /**
     * Builds the rotation from the space's quaternion and uses its coords as the translation. The
     * diagonals use the ww+xx−yy−zz form rather than 1−2(…), so a quaternion of squared length s
     * gives s times the unit result; for a unit quaternion the 3x3 part matches computeMatrix.
     */
    fun fromCoordinateSpace(coordSpace: CoordinateSpace) {
        val ww = coordSpace.quaternion.w * coordSpace.quaternion.w
        val wx = coordSpace.quaternion.w * coordSpace.quaternion.x
        val wy = coordSpace.quaternion.w * coordSpace.quaternion.y
        val wz = coordSpace.quaternion.w * coordSpace.quaternion.z
        val xx = coordSpace.quaternion.x * coordSpace.quaternion.x
        val xy = coordSpace.quaternion.x * coordSpace.quaternion.y
        val xz = coordSpace.quaternion.x * coordSpace.quaternion.z
        val yy = coordSpace.quaternion.y * coordSpace.quaternion.y
        val yz = coordSpace.quaternion.y * coordSpace.quaternion.z
        val zz = coordSpace.quaternion.z * coordSpace.quaternion.z
        xA = xx + ww - zz - yy
        yA = xy + wz + xy + wz
        zA = xz - wy - wy + xz
        xB = xy - wz - wz + xy
        yB = yy + ww - xx - zz
        zB = yz + wx + yz + wx
        xC = xz + wy + xz + wy
        yC = yz - wx - wx + yz
        zC = zz + ww - yy - xx
        xD = coordSpace.coords.x
        yD = coordSpace.coords.y
        zD = coordSpace.coords.z
    }

    /**
     * Sets this to the inverse of source, assuming source's 3x3 part is a rotation: the transpose
     * R^T, then the translation −R^T·D. When source is this, the in-place version runs, because
     * writing fields here would change values that are still being read. Example: identity with
     * D=(5,0,0) gives D=(−5,0,0).
     */
    fun updateMatrix(source: Matrix43) {
        if (this === source) {
            updateIdentitiyMatrix()
        } else {
            xA = source.xA
            xB = source.yA
            xC = source.zA
            yA = source.xB
            yB = source.yB
            yC = source.zB
            zA = source.xC
            zB = source.yC
            zC = source.zC
            xD = -(source.xD * xA + source.yD * xB + source.zD * xC)
            yD = -(source.xD * yA + source.yD * yB + source.zD * yC)
            zD = -(source.xD * zA + source.yD * zB + source.zD * zC)
        }
    }

    /**
     * In-place inverse of a rigid transform: swapping the three off-diagonal pairs transposes the
     * 3x3 part, then −R^T·D becomes the translation. xD and yD are saved first because they are
     * overwritten before later rows need them; zD is read before its own line replaces it.
     */
    fun updateIdentitiyMatrix() {
        val originalX = xD
        val originalY = yD
        val swapXB = xB
        xB = yA
        yA = swapXB
        val swapXC = xC
        xC = zA
        zA = swapXC
        val swapYC = yC
        yC = zB
        zB = swapYC
        xD = -(originalX * xA + originalY * xB + zD * xC)
        yD = -(originalX * yA + originalY * yB + zD * yC)
        zD = -(originalX * zA + originalY * zB + zD * zC)
    }

    /**
     * Adds to the translation column only, so the offset lands after the linear part: a point is
     * turned or scaled first, then moved.
     */
    fun translate(offsetX: Float, offsetY: Float, offsetZ: Float) {
        xD += offsetX
        yD += offsetY
        zD += offsetZ
    }

    fun translate(vector3: Vector3) {
        translate(vector3.x, vector3.y, vector3.z)
    }

    /**
     * Multiplies the whole x and y rows, translation included, so the scale applies after the
     * existing transform. Example: D=(4,2,0) with scale(2,3) gives D=(8,6,0). The z row keeps its
     * values.
     */
    fun scale(scaleX: Float, scaleY: Float) {
        xA *= scaleX
        xB *= scaleX
        xC *= scaleX
        xD *= scaleX
        yA *= scaleY
        yB *= scaleY
        yC *= scaleY
        yD *= scaleY
        zA *= 1.0f
        zB *= 1.0f
        zC *= 1.0f
        zD *= 1.0f
    }

    /**
     * Replaces everything with the axis-angle rotation about (x,y,z) by angle radians and zeroes
     * the translation; the axis must be unit length for a pure rotation. It is right-handed: axis
     * (0,0,1) with angle π/2 gives yA=1 and xB=−1, so (1,0,0) maps to (0,1,0).
     */
    fun rotateMatrix(x: Float, y: Float, z: Float, angle: Float) {
        val cos = cos(angle)
        val sin = sin(angle)
        xA = cos + x * x * (1.0f - cos)
        yA = z * sin + y * x * (1.0f - cos)
        zA = -y * sin + z * x * (1.0f - cos)
        xB = -z * sin + x * y * (1.0f - cos)
        yB = cos + y * y * (1.0f - cos)
        zB = x * sin + z * y * (1.0f - cos)
        xC = y * sin + x * z * (1.0f - cos)
        yC = -x * sin + y * z * (1.0f - cos)
        zC = cos + z * z * (1.0f - cos)
        zD = 0.0f
        yD = 0.0f
        xD = 0.0f
    }

    /**
     * Left-multiplies by the rotation rotateMatrix builds; the m values hold it transposed, so m01
     * is the entry for the y row and x column. Each column A..D of this, translation included, is
     * turned, so the rotation applies after the current transform and also swings the offset.
     */
    fun rotate(axisX: Float, axisY: Float, axisZ: Float, theta: Float) {
        val cos = cos(theta)
        val sin = sin(theta)

        val m00 = cos + axisX * axisX * (1.0f - cos)
        val m01 = axisZ * sin + axisY * axisX * (1.0f - cos)
        val m02 = -axisY * sin + axisZ * axisX * (1.0f - cos)

        val m10 = -axisZ * sin + axisX * axisY * (1.0f - cos)
        val m11 = cos + axisY * axisY * (1.0f - cos)
        val m12 = axisX * sin + axisZ * axisY * (1.0f - cos)

        val m20 = axisY * sin + axisX * axisZ * (1.0f - cos)
        val m21 = -axisX * sin + axisY * axisZ * (1.0f - cos)
        val m22 = cos + axisZ * axisZ * (1.0f - cos)

        // Each column's three results go into temporaries before any is written, since all three
        // read that column's old values.
        val tempA_x = xA * m00 + yA * m10 + zA * m20
        val tempA_y = xA * m01 + yA * m11 + zA * m21
        val tempA_z = xA * m02 + yA * m12 + zA * m22
        xA = tempA_x
        yA = tempA_y
        zA = tempA_z

        val tempB_x = xB * m00 + yB * m10 + zB * m20
        val tempB_y = xB * m01 + yB * m11 + zB * m21
        val tempB_z = xB * m02 + yB * m12 + zB * m22
        xB = tempB_x
        yB = tempB_y
        zB = tempB_z

        val tempC_x = xC * m00 + yC * m10 + zC * m20
        val tempC_y = xC * m01 + yC * m11 + zC * m21
        val tempC_z = xC * m02 + yC * m12 + zC * m22
        xC = tempC_x
        yC = tempC_y
        zC = tempC_z

        val tempD_x = xD * m00 + yD * m10 + zD * m20
        val tempD_y = xD * m01 + yD * m11 + zD * m21
        val tempD_z = xD * m02 + yD * m12 + zD * m22
        xD = tempD_x
        yD = tempD_y
        zD = tempD_z
    }

    fun copyFrom(source: Matrix43) {
        xA = source.xA
        xB = source.xB
        xC = source.xC
        xD = source.xD
        yA = source.yA
        yB = source.yB
        yC = source.yC
        yD = source.yD
        zA = source.zA
        zB = source.zB
        zC = source.zC
        zD = source.zD
    }

    /**
     * Sets this to other·this, so a point goes through this first and then through other. Old
     * values are copied into locals because each new entry reads several of them. Example: this
     * translates by (1,0,0) and other scales x by 2; the new xD is 1·2 + 0 = 2, so the origin goes
     * to (2,0,0).
     */
    fun multiply(otherMatrix: Matrix43) {
        val oldXA = xA
        val oldYA = yA
        val oldXB = xB
        val oldYB = yB
        val oldXC = xC
        val oldYC = yC
        val oldXD = xD
        val oldYD = yD
        val oldZA = zA
        val oldZB = zB
        val oldZC = zC
        val oldZD = zD
        xA = oldXA * otherMatrix.xA + oldYA * otherMatrix.xB + oldZA * otherMatrix.xC
        yA = oldXA * otherMatrix.yA + oldYA * otherMatrix.yB + oldZA * otherMatrix.yC
        zA = oldXA * otherMatrix.zA + oldYA * otherMatrix.zB + oldZA * otherMatrix.zC
        xB = oldXB * otherMatrix.xA + oldYB * otherMatrix.xB + oldZB * otherMatrix.xC
        yB = oldXB * otherMatrix.yA + oldYB * otherMatrix.yB + oldZB * otherMatrix.yC
        zB = oldXB * otherMatrix.zA + oldYB * otherMatrix.zB + oldZB * otherMatrix.zC
        xC = oldXC * otherMatrix.xA + oldYC * otherMatrix.xB + oldZC * otherMatrix.xC
        yC = oldXC * otherMatrix.yA + oldYC * otherMatrix.yB + oldZC * otherMatrix.yC
        zC = oldXC * otherMatrix.zA + oldYC * otherMatrix.zB + oldZC * otherMatrix.zC
        xD = oldXD * otherMatrix.xA + oldYD * otherMatrix.xB + oldZD * otherMatrix.xC + otherMatrix.xD
        yD = oldXD * otherMatrix.yA + oldYD * otherMatrix.yB + oldZD * otherMatrix.yC + otherMatrix.yD
        zD = oldXD * otherMatrix.zA + oldYD * otherMatrix.zB + oldZD * otherMatrix.zC + otherMatrix.zD
    }

    /**
     * Sets this to right·left, so left applies first and then right. Fields are written while left
     * and right are still being read, so the result is the product only when this is neither
     * argument; the one-argument form copies its own values first for that reason.
     */
    fun multiply(left: Matrix43, right: Matrix43) {
        xA = left.xA * right.xA + left.yA * right.xB + left.zA * right.xC
        yA = left.xA * right.yA + left.yA * right.yB + left.zA * right.yC
        zA = left.xA * right.zA + left.yA * right.zB + left.zA * right.zC
        xB = left.xB * right.xA + left.yB * right.xB + left.zB * right.xC
        yB = left.xB * right.yA + left.yB * right.yB + left.zB * right.yC
        zB = left.xB * right.zA + left.yB * right.zB + left.zB * right.zC
        xC = left.xC * right.xA + left.yC * right.xB + left.zC * right.xC
        yC = left.xC * right.yA + left.yC * right.yB + left.zC * right.yC
        zC = left.xC * right.zA + left.yC * right.zB + left.zC * right.zC
        xD = left.xD * right.xA + left.yD * right.xB + left.zD * right.xC + right.xD
        yD = left.xD * right.yA + left.yD * right.yB + left.zD * right.yC + right.yD
        zD = left.xD * right.zA + left.yD * right.zB + left.zD * right.zC + right.zD
    }

    fun reset() {
        xA = 1.0f
        xB = 0.0f
        xC = 0.0f
        yA = 0.0f
        yB = 1.0f
        yC = 0.0f
        zA = 0.0f
        zB = 0.0f
        zC = 1.0f
        xD = 0.0f
        yD = 0.0f
        zD = 0.0f
    }

    /**
     * Identity 3x3 part with the given translation, discarding all earlier contents.
     */
    fun setViewPosition(viewX: Float, viewY: Float, viewZ: Float) {
        xA = 1.0f
        xB = 0.0f
        xC = 0.0f
        yA = 0.0f
        yB = 1.0f
        yC = 0.0f
        zA = 0.0f
        zB = 0.0f
        zC = 1.0f
        xD = viewX
        yD = viewY
        zD = viewZ
    }

    /**
     * The view matrix of a camera at ([x], [y] height, [z]) turned by [pitch], [yaw] and [roll]
     * (16384 units to a turn; callers pass the camera's angles negated): the world is moved so the
     * camera is at the origin, then turned by roll about the vertical axis, yaw about x and pitch
     * about z, as [com.allabex.game.runetek5.client.input.camera.Camera] names them (its roll is
     * the heading, its yaw the tilt down). The angles turn left-handed, the other way from [rotate].
     */
    fun createCamera(x: Int, y: Int, z: Int, pitch: Int, yaw: Int, roll: Int) {
        setViewPosition(-x.toFloat(), -y.toFloat(), -z.toFloat())
        rotate(0.0f, 1.0f, 0.0f, -MathUtils.getTheta(roll))
        rotate(1.0f, 0.0f, 0.0f, -MathUtils.getTheta(yaw))
        rotate(0.0f, 0.0f, 1.0f, -MathUtils.getTheta(pitch))
    }

    /**
     * Prints the x, y and z rows in order, each as A,B,C,D, separated by " - ".
     */
    override fun toString(): String {
        return buildString {
            append(xA).append(',').append(xB).append(',').append(xC).append(',').append(xD)
            append(" - ")
            append(yA).append(',').append(yB).append(',').append(yC).append(',').append(yD)
            append(" - ")
            append(zA).append(',').append(zB).append(',').append(zC).append(',').append(zD)
        }
    }

    /**
     * Applies the full forward map L·p + D and writes it to perspective[0..2], so the array needs
     * at least three entries. No divide by depth happens here.
     */
    fun calculatePerspective(inputX: Float, inputY: Float, inputZ: Float, perspective: FloatArray) {
        perspective[0] = xA * inputX + xB * inputY + xC * inputZ + xD
        perspective[1] = yA * inputX + yB * inputY + yC * inputZ + yD
        perspective[2] = zA * inputX + zB * inputY + zC * inputZ + zD
    }

    /**
     * Inverts the forward map when the 3x3 part is a rotation: it subtracts D, then multiplies by
     * the transpose. Each result is truncated toward zero by toInt, so 2.9 becomes 2.0 and −2.9
     * becomes −2.0.
     */
    fun calculateEyePosition(x: Float, y: Float, z: Float, eyePosition: FloatArray) {
        val x1 = x - xD
        val y1 = y - yD
        val z1 = z - zD
        eyePosition[0] = (xA * x1 + yA * y1 + zA * z1).toInt().toFloat()
        eyePosition[1] = (xB * x1 + yB * y1 + zB * z1).toInt().toFloat()
        eyePosition[2] = (xC * x1 + yC * y1 + zC * z1).toInt().toFloat()
    }

    /**
     * Turns a direction in place by the transpose of the 3x3 part, with no translation. Inputs are
     * read into locals first because the array is both source and target.
     */
    fun transformDirection(direction: FloatArray) {
        val inputX = direction[0]
        val inputY = direction[1]
        val inputZ = direction[2]
        direction[0] = xA * inputX + yA * inputY + zA * inputZ
        direction[1] = xB * inputX + yB * inputY + zB * inputZ
        direction[2] = xC * inputX + yC * inputY + zC * inputZ
    }

    /**
     * Writes the translation column into output and returns the same array so the call can be used
     * inline.
     */
    fun cacheInto(output: FloatArray): FloatArray {
        output[0] = xD
        output[1] = yD
        output[2] = zD
        return output
    }

    /**
     * A permutation that swaps y and z, so (1,2,3) maps to (1,3,2); applying it twice gives the
     * identity.
     */
    fun setSwapYZ() {
        xA = 1.0f
        xB = 0.0f
        xC = 0.0f
        yA = 0.0f
        yB = 0.0f
        yC = 1.0f
        zA = 0.0f
        zB = 1.0f
        zC = 0.0f
        xD = 0.0f
        yD = 0.0f
        zD = 0.0f
    }

    fun setFromQuaternion(q: Quaternion) = computeMatrix(q.x, q.y, q.z, q.w)

    /**
     * Builds the rotation of the quaternion (i,j,k,scalar) with zero translation; the 1−2(…)
     * diagonals are only correct for unit length. Example: (0,0,0.7071,0.7071) gives xB=−1, yA=1
     * and zC=1, the quarter turn about z that rotateMatrix gives for π/2.
     */
    fun computeMatrix(i: Float, j: Float, k: Float, scalar: Float) {
        val i2 = i * i
        val ij = i * j
        val ik = i * k
        val is_ = i * scalar
        val j2 = j * j
        val jk = j * k
        val js = j * scalar
        val k2 = k * k
        val ks = k * scalar

        xA = 1.0f - 2.0f * (j2 + k2)
        xB = 2.0f * (ij - ks)
        xC = 2.0f * (ik + js)
        yA = 2.0f * (ij + ks)
        yB = 1.0f - 2.0f * (i2 + k2)
        yC = 2.0f * (jk - is_)
        zA = 2.0f * (ik - js)
        zB = 2.0f * (jk + is_)
        zC = 1.0f - 2.0f * (i2 + j2)
        zD = 0.0f
        yD = 0.0f
        xD = 0.0f
    }

    /**
     * The in-place form of calculateEyePosition: relative coordinates are taken from point before
     * any entry is overwritten, with the same truncation toward zero.
     */
    fun transformPointToInteger(point: FloatArray) {
        val relativeX = point[0] - xD
        val relativeY = point[1] - yD
        val relativeZ = point[2] - zD
        point[0] = (xA * relativeX + yA * relativeY + zA * relativeZ).toInt().toFloat()
        point[1] = (xB * relativeX + yB * relativeY + zB * relativeZ).toInt().toFloat()
        point[2] = (xC * relativeX + yC * relativeY + zC * relativeZ).toInt().toFloat()
    }

    /**
     * Replaces the whole matrix with a diagonal scale and no translation.
     */
    fun setScale(scaleX: Float, scaleY: Float, scaleZ: Float) {
        xA = scaleX
        yA = 0.0f
        zA = 0.0f
        xB = 0.0f
        yB = scaleY
        zB = 0.0f
        xC = 0.0f
        yC = 0.0f
        zC = scaleZ
        xD = 0.0f
        yD = 0.0f
        zD = 0.0f
    }

    /**
     * Maps texture coordinates in 0..1 onto a span 2·scale wide, centred on the translate values.
     * With rotation 0, scaleU=3 and translateX=10, u=0 gives 7 and u=1 gives 13. rotation counts
     * 16384ths of a turn and is masked with 0x3fff, so −1 reads entry 16383. With equal scales the
     * turn is about (0.5,0.5).
     */
    fun setTextureCoordTransform(rotation: Int, scaleU: Int, scaleV: Int, translateX: Float, translateY: Float, translateZ: Float) {
        if (rotation != 0) {
            val cosAngle = MatrixRotations.COS[rotation and 0x3fff]
            val sinAngle = MatrixRotations.SIN[rotation and 0x3fff]
            xA = 2.0f * cosAngle * scaleU
            xB = -2.0f * sinAngle * scaleV
            xC = 0.0f
            yA = 2.0f * sinAngle * scaleU
            yB = 2.0f * cosAngle * scaleV
            yC = 0.0f
            zA = 0.0f
            zB = 0.0f
            zC = 1.0f
            xD = translateX + scaleU * 2 * (-0.5f * cosAngle + 0.5f * sinAngle)
            yD = translateY + scaleV * 2 * (-0.5f * cosAngle + -0.5f * sinAngle)
            zD = translateZ
        } else {
            xA = (scaleU * 2).toFloat()
            xB = 0.0f
            xC = 0.0f
            yA = 0.0f
            yB = (scaleV * 2).toFloat()
            yC = 0.0f
            zA = 0.0f
            zB = 0.0f
            zC = 1.0f
            xD = translateX - scaleU
            yD = translateY - scaleV
            zD = translateZ
        }
    }

    /**
     * Matches fromCoordinateSpace for a unit quaternion: computeMatrix zeroes the translation, so
     * adding coords sets it outright.
     */
    fun translateFromCoordspace(coordinateSpace: CoordinateSpace) {
        setFromQuaternion(coordinateSpace.quaternion)
        translate(coordinateSpace.coords)
    }
}
