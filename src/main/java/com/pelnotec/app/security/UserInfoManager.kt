/*
 * Holds the current user's phone number, certification flag and app user id in one lazily created
 * shared instance, reachable through both Kotlin properties and explicit accessor methods.
 */
package com.pelnotec.app.security

class UserInfoManager {
    companion object{
        private var instance: UserInfoManager? = null

        /**
         * The instance is created on the first call, and later calls return that same object.
         */
        fun getInstance(): UserInfoManager {
            if (instance == null) {
                instance = UserInfoManager()
            }
            return instance!!
        }
    }
    /**
     * The renamed JVM accessors here and below keep the generated getters and setters from
     * clashing with the explicit get/set/is methods declared further down.
     */
    @get:JvmName("mobilePhoneValue") @set:JvmName("mobilePhoneValue")
    var mobilePhone: String? = null
    @get:JvmName("certificationValue") @set:JvmName("certificationValue")
    var isCertification: String? = null
    @set:JvmName("appUserIdValue")
    var appUserId: String? = null

    // The callers written against Java-style accessors use these.
    fun getMobilePhone() = mobilePhone
    fun setMobilePhone(mobilePhone: String?) { this.mobilePhone = mobilePhone }
    fun isCertification() = isCertification
    fun setCertification(isCertification: String?) { this.isCertification = isCertification }
    fun setAppUserId(appUserId: String?) { this.appUserId = appUserId }
}
