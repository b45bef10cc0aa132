package com.pelnotec.app.security

class UserInfoManager {
    companion object{
        private var instance: UserInfoManager? = null

        fun getInstance(): UserInfoManager {
            if (instance == null) {
                instance = UserInfoManager()
            }
            return instance!!
        }
    }
    var mobilePhone: String? = null
    var isCertification: String? = null
    var appUserId: String? = null
}
