/*
 * Shows the account-cancellation confirmation screen: it reads the current phone number from
 * UserInfoManager, looks up that user's stored equipment id, and shows both above a scrollable
 * disclaimer. onCreate binds every view first, and that step also loads the user info, before it
 * attaches the listeners. The continue button is usable only while the agreement box is checked.
 * Pressing it starts VerificationCodeActivity with operation "logout" and closes this screen,
 * while back and cancel just finish it.
 */
package com.pelnotec.app.security

import android.content.Intent
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class LogoutActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "LogoutActivity"
    }

    /**
     * Every lateinit view is assigned in initViews; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var backButton: ImageButton
    private lateinit var deviceIdText: TextView
    private lateinit var phoneNumberDisplayText: TextView  // 手机号显示
    private lateinit var disclaimerText: TextView
    private lateinit var agreementCheckbox: CheckBox
    private lateinit var cancelButton: Button
    private lateinit var continueButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_logout)

        Log.d(TAG, "onCreate: LogoutActivity started")

        // The order matters: setupListeners uses the views that initViews assigns.
        initViews()
        setupListeners()
    }

    private fun initViews() {
        Log.d(TAG, "initViews: Initializing views")

        backButton = findViewById(R.id.back_button)
        deviceIdText = findViewById(R.id.device_id_text)
        phoneNumberDisplayText = findViewById(R.id.phone_number_display_text)  // 初始化手机号显示
        disclaimerText = findViewById(R.id.disclaimer_text)
        agreementCheckbox = findViewById(R.id.agreement_checkbox)
        cancelButton = findViewById(R.id.cancel_button)
        continueButton = findViewById(R.id.continue_button)

        // 设置免责声明可滚动
        disclaimerText.movementMethod = ScrollingMovementMethod.getInstance()

        // 初始状态：继续按钮禁用
        continueButton.isEnabled = false

        // Runs only after all the findViewById calls, because it writes into deviceIdText,
        // phoneNumberDisplayText and disclaimerText.
        loadUserInfo()
    }

    private fun setupListeners() {
        Log.d(TAG, "setupListeners: Setting up click listeners")

        backButton.setOnClickListener {
            Log.d(TAG, "Back button clicked, finishing activity")
            finish()
        }

        agreementCheckbox.setOnCheckedChangeListener { _, isChecked ->
            Log.d(TAG, "Checkbox state changed to: $isChecked")
            // The button follows the box both ways, so unchecking disables it again.
            continueButton.isEnabled = isChecked
        }

        cancelButton.setOnClickListener {
            Log.d(TAG, "Cancel button clicked, finishing activity")
            finish()
        }

        // The handler checks the box again at click time; if it is unchecked, it shows a toast and
        // returns without navigating.
        continueButton.setOnClickListener {
            // 进行最终检查
            if (!agreementCheckbox.isChecked) {
                Toast.makeText(this, "请先勾选同意条款", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            Log.d(TAG, "Continue button clicked, navigating to verification")
            navigateToVerification()
        }
    }

    private fun loadUserInfo() {
        try {
            // A null or empty phone number stops the method early, so the labels keep their layout
            // text and the disclaimer text is never set.
            val phoneNumber = UserInfoManager.getInstance().mobilePhone
            if (phoneNumber.isNullOrEmpty()) {
                Log.e(TAG, "Mobile phone is null or empty")
                Toast.makeText(this, "无法获取用户信息", Toast.LENGTH_SHORT).show()
                return
            }

            // 从本地获取设备信息
            val sharedPreferences = getSharedPreferences("user_info_$phoneNumber", MODE_PRIVATE)
            // Preferences are stored per user in a file named "user_info_" plus the phone number;
            // if "equipment_id" is missing, the fallback "未知" is shown instead.
            val equipmentId = sharedPreferences.getString("equipment_id", "未知")

            // 显示手机号和设备ID
            deviceIdText.text = "设备ID：$equipmentId"
            phoneNumberDisplayText.text = "手机号：$phoneNumber"

            // 设置免责声明文本
            disclaimerText.text = "尊敬的用户，您好！\n" +
                    "您正在申请注销圆豆助手账号，请您知悉：\n" +
                    "该账号注销后，您将失去账号所有相关权益，包括但不仅限于：\n" +
                    "   ·游戏绑定信息\n" +
                    "   ·安全令牌 \n" +
                    "   ·其他相关服务权益\n" +
                    "该账号注销后将立即失效，同时与该助手绑定的所有游戏账号将自动解除绑定。请务必慎重考虑。\n" +
                    "\n" +
                    "为确保您的账号安全及相关权益，请您确认申请注销前已同时满足以下条件：\n" +
                    "1、 该圆豆助手账号为您本人注册并使用，且符合用户协议及相关规范中有关圆豆助手的规定。\n" +
                    "2.、该账号不存在任何安全风险，包括但不限于：\n" +
                    "   · 在申请注销期间，无未处理完毕的（被）投诉、举报、调查、仲裁或诉讼等事项；\n" +
                    "   · 在申请注销期间，账号未处于被检查、被调查或被限制状态；\n" +
                    "   · 最近15天内无异常登录记录，且无密码或密保信息修改记录。\n" +
                    "3、该账号内不存在未结清款项、未完成的订单或交易。\n" +
                    "4、不存在因该账号注销而引发的其他基于该账号的存在所产生或维持的权利义务纠纷，亦不存在示例公司认为注销可能导致未了结权利义务纠纷的情形。"

            Log.d(TAG, "User info loaded successfully - Phone: $phoneNumber, Equipment ID: $equipmentId")

        } catch (e: Exception) {
            // Any exception thrown while loading is logged and shown as a toast, and the screen
            // stays open.
            Log.e(TAG, "Failed to load user info", e)
            Toast.makeText(this, "加载用户信息失败", Toast.LENGTH_SHORT).show()
        }
    }

    private fun navigateToVerification() {
        try {
            val intent = Intent(this, VerificationCodeActivity::class.java)
            // 传递 operation 参数为 logout
            intent.putExtra("operation", "logout")
            startActivity(intent)
            // Finishing right after startActivity removes this screen from the back stack, so
            // going back from verification does not return here.
            finish() // 关闭当前页面
        } catch (e: Exception) {
            // If the start fails, finish() is never reached and this screen stays open.
            Log.e(TAG, "Failed to start VerificationCodeActivity", e)
            Toast.makeText(this, "无法启动验证页面", Toast.LENGTH_SHORT).show()
        }
    }
}
