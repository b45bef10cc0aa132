/*
 * Runs the launch screen. After a fixed delay it checks a stored consent flag and, if consent is
 * missing, shows the HTML privacy policy in a modal dialog. It then chooses between the login
 * screen and the main screen. The checks run in a strict order: the consent flag in app_config,
 * then the stored mobile number in login_free, then the per-number user_info_<mobile> preferences,
 * then the token held by TokenManager. The first missing piece sends the user to LoginActivity.
 * UserInfoManager receives the mobile number, app user id and certification value along the way,
 * and each path that opens another screen finishes this activity.
 */
package com.pelnotec.app.security

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    /**
     * Holds the timing constant and the policy text, so getPrivacyPolicyContent can be called
     * without an activity instance.
     */
    companion object {
        private const val TAG = "SplashActivity"
        private const val LOGIN_FREE_FILE = "login_free.xml"
        /**
         * Milliseconds handed to postDelayed in onCreate. No check starts until this delay
         * elapses, so raising it lengthens every launch, including launches where the user is
         * already logged in.
         */
        private const val SPLASH_DELAY = 1500L // 1.5秒

        /**
         * Returns the whole policy as one concatenated HTML string meant for Html.fromHtml. It is
         * internal so code elsewhere in the module can show the same text. The anchor element near
         * the end becomes a clickable span only because the dialog's TextView uses
         * LinkMovementMethod.
         */
        internal fun getPrivacyPolicyContent(): String {
            return " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">【引言】</h2>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;圆豆助手（以下简称\"我们\"或\"本应用\"）是由示例星河集团出品的一款游戏账号安全保护工具。我们深知个人信息对您的重要性，并庄严承诺保护使用圆豆助手用户（以下统称\"用户\"或\"您\"）的个人信息和隐私安全。您在使用我们的服务时，我们可能会收集和使用您的相关个人信息。我们希望通过《圆豆助手隐私政策》（以下简称\"本政策\"）向您说明，在您使用圆豆助手及相关服务时，我们如何收集、使用、存储、分享和保护您的个人信息，以及您如何管理您的个人信息。\n" +
                    " </p>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;请您在使用我们的服务前，仔细阅读并透彻理解本政策，特别是以<strong style=\"color:#FF5722;\">粗体/下划线标识的条款</strong>，您应重点阅读。如您为未满十四周岁的未成年人，请在监护人的陪同下阅读本政策，并在取得监护人对本政策的同意后使用我们的服务。 如果您不同意本政策的内容，将可能导致我们的服务无法正常运行，或者无法达到我们拟达到的服务效果，您应立即停止访问/使用圆豆助手。\n" +
                    " </p>\n" +
                    " \n" +
                    " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">【特别提示】</h2>\n" +
                    " <ol style=\"line-height:1.6; color:#666666; padding-left:20px;\">\n" +
                    "     <li style=\"margin-bottom:8px;\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;本政策适用于我们提供的示例星河圆豆助手（以下亦称：\"本产品\"，即圆豆助手）服务。本政策与《示例星河集团隐私政策》同时对您产生效力。如本政策条款与《示例星河集团隐私政策》条款存在同类条款不一致约定的，本政策条款优先适用，如本政策条款中未提及的，则以《示例星河集团隐私政策》约定为准。未满十四周岁的用户，同时适用《示例星河集团隐私政策》。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;本政策约定了在不同场景下我们处理您的信息的方式，但只有当您开启相关功能或使用相关服务时，为实现相关功能、服务，我们才会处理您的信息。如您不开启相关功能或使用相关服务，则我们不会处理您对应的信息。除本政策外，我们还会通过即时告知如弹窗、页面提示等方式，向您说明我们的信息收集目的、范围及使用方式，这些即时告知内容构成本政策的一部分，并与本政策具有同等效力，请您特别留意。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;在使用本产品服务前，请您务必仔细阅读并透彻理解本政策，特别是以<strong style=\"color:#FF5722;\">粗体/粗体下划线标识的条款</strong>，您应重点阅读，在确认充分理解并同意后再开始使用。如果您不同意本政策的内容，将可能导致本产品服务无法正常运行，或者无法达到我们拟达到的服务效果，您应立即停止访问/使用本产品服务。</li>\n" +
                    " </ol>\n" +
                    " \n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    "     本政策将帮助您了解以下内容：<br/>\n" +
                    "     一、 我们如何收集和使用您的个人信息<br/>\n" +
                    "     二、 我们如何使用Cookie和同类技术<br/>\n" +
                    "     三、 我们如何共享、转让、公开披露您的个人信息<br/>\n" +
                    "     四、 我们如何存储和保护您的个人信息<br/>\n" +
                    "     五、 您如何管理您的个人信息<br/>\n" +
                    "     六、 未成年人保护<br/>\n" +
                    "     七、 本政策的修订和通知<br/>\n" +
                    "     八、 如何联系我们\n" +
                    " </p>\n" +
                    " \n" +
                    " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">一、 我们如何收集和使用您的个人信息</h2>\n" +
                    " \n" +
                    " <h3 style=\"color:#555555; font-size:16px; font-weight:bold;\">(一) 我们收集您个人信息的途径</h3>\n" +
                    " <ol style=\"line-height:1.6; color:#666666; padding-left:20px;\">\n" +
                    "     <li style=\"margin-bottom:8px;\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;您直接提供的信息：您在注册圆豆助手账号、使用绑定/解绑游戏账号、实名认证等功能时，主动向我们提供的信息。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;我们在您使用服务过程中获取的信息：您在使用本应用时，我们通过日志、设备标识等方式合法获取的信息。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\">&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;第三方共享的信息：在符合法律法规的前提下，我们从业务合作伙伴（如您绑定的游戏平台）处获取的您的相关信息。</li>\n" +
                    " </ol>\n" +
                    " \n" +
                    " <h3 style=\"color:#555555; font-size:16px; font-weight:bold;\">(二) 我们收集和使用个人信息的目的与场景</h3>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;我们仅会出于本政策所述的以下目的，收集和使用您的个人信息：\n" +
                    " </p>\n" +
                    " <ol style=\"line-height:1.6; color:#666666; padding-left:20px;\">\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>帮助您完成注册与登录</strong><br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;为创建您的圆豆助手账号，我们需要您提供手机号码并设置密码，或通过您已授权的第三方账号（如微信、QQ）进行快捷登录。我们通过短信验证码来核验您的身份。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>实现游戏账号安全绑定与管理</strong><br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;为实现动态验证码保护、账号管理等核心服务，我们需要您提供：<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(1) 您要绑定的游戏账号信息：包括游戏平台名称（如\"sampleplay\"、\"游戏富翁\"）、游戏账号名。这是提供服务的必要条件。<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(2) 在绑定过程中，根据游戏平台方的要求，我们可能需收集您的其他验证信息，例如该游戏账号的注册手机号、历史密码等，以完成安全验证。该等信息由您主动提供，且仅用于本次绑定验证。<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(3) 我们会在您成功绑定后，为该游戏账号生成并关联一个唯一的令牌种子，用于生成动态验证码。\n" +
                    "     </li>\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>进行实名认证</strong><br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;依照相关法律法规规定及监管要求，或为满足用户身份真实核验、保障系统和服务安全需要，您在使用特定功能及服务前，可能需要进行实名认证。在这种情况下，我们需要您提供真实身份信息，包括姓名、有效身份证件(如身份证、护照、驾驶证、户口本等)、手机号码、照片、您的账号、验证码和密码。如果您不提供上述真实身份信息或提供虚假信息，我们将不能向您提供相关的功能及服务。为实现实名认证的目的，您同意并授权我们可能以自行或委托第三方向有关实名认证机构（国家相关主管部门、公安部门或者其委托/合作的其他机构）提供、查询、核对您的前述身份信息。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>维护基本功能正常运行与安全保障</strong><br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;为保障服务的安全稳定运行，预防恶意程序及安全风险，我们可能会收集：<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(1) 设备信息：设备型号、操作系统版本、唯一设备标识符（如IMEI、Android ID）、网络设备硬件地址（MAC地址）。<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(2) 日志信息：当您使用我们的服务时，我们可能会自动收集详细的服务日志，包括您对App功能的使用记录、操作时间、IP地址。<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(3) 应用信息：应用列表信息（用于识别运行环境，防止外挂或恶意软件干扰令牌生成）。\n" +
                    "     </li>\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>提供客户服务与投诉处理</strong><br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;当您联系我们的客服时，我们需要您提供必要的个人信息（如账号信息）以核验身份。我们可能会保存您的联系方式、沟通记录，以便解决问题或改进服务。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>征得授权同意的例外</strong><br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;根据相关法律法规，在以下情形中，我们可以在不征得您授权同意的情况下收集、使用您的个人信息：<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(1) 与国家安全、国防安全直接相关的；<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(2) 与公共安全、公共卫生、重大公共利益直接相关的；<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(3) 与犯罪侦查、起诉、审判和判决执行等直接相关的；<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(4) 出于维护您或其他个人的生命、财产等重大合法权益但又很难得到本人同意的；<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(5) 所收集的个人信息是您自行向社会公众公开的；<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(6) 从合法公开披露的信息中收集个人信息的；<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(7) 根据您的要求签订和履行合同所必需的；<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(8) 用于维护所提供的产品或服务的安全稳定运行所必需的，例如发现、处置产品或服务的故障；<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(9) 法律法规规定的其他情形。\n" +
                    "     </li>\n" +
                    " </ol>\n" +
                    " \n" +
                    " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">二、 我们如何使用Cookie和同类技术</h2>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    "     &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;我们可能通过Cookie或同类技术（如设备标识符）收集信息，主要用于：<br/>\n" +
                    "     &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(1) 识别您的设备：确保动态令牌与您设备的绑定关系，防止令牌被非法迁移。<br/>\n" +
                    "     &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(2) 保障服务安全：用于安全验证、防范欺诈。<br/>\n" +
                    "     &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;您可以在设备系统中管理或关闭Cookie/设备标识符功能，但这可能会影响您正常使用依赖于该技术的安全功能。\n" +
                    " </p>\n" +
                    " \n" +
                    " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">三、 我们如何共享、转让、公开披露您的个人信息</h2>\n" +
                    " <ol style=\"line-height:1.6; color:#666666; padding-left:20px;\">\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>共享：</strong>我们不会与圆豆助手服务提供者以外的任何公司、组织和个人分享您的个人信息，但以下情况除外：<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(1) 为实现核心功能而必要的共享：为完成游戏账号绑定和验证，在您操作时，我们会在您知情的情况下，将必要的验证信息（非动态令牌种子）传递给相应的游戏平台运营商。<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(2) 在获取您明确同意后的共享。<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;(3) 根据法律法规规定，或应司法、行政机关的要求。\n" +
                    "     </li>\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>转让与公开披露：</strong>我们不会将您的个人信息转让或公开披露给第三方，除非征得您的明确同意，或基于法律要求。</li>\n" +
                    "     \n" +
                    " </ol>\n" +
                    " \n" +
                    " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">四、 我们如何存储和保护您的个人信息</h2>\n" +
                    " <ol style=\"line-height:1.6; color:#666666; padding-left:20px;\">\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>存储地点：</strong>我们在中华人民共和国境内运营中收集和产生的个人信息，存储在境内。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>存储期限：</strong>我们仅在为实现服务目的所必需的时间内保留您的个人信息。在您注销账号后，我们将按照法律规定删除或匿名化处理您的信息。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>安全措施：</strong>我们采取加密存储、访问控制、安全审计等多种技术和管理措施来保护您的信息安全。动态令牌种子等核心敏感信息在您的设备和我们的服务器上均进行高强度加密处理。</li>\n" +
                    " </ol>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;用户应理解互联网环境并非绝对安全，用户有义务采取合理措施保护其账号、密码及设备安全。因用户自身原因（包括但不限于密码泄露、设备丢失或感染病毒、被他人冒用身份等）导致的任何个人信息泄露、丢失、篡改或损害，我方不承担法律责任。\n" +
                    " </p>\n" +
                    " \n" +
                    " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">五、 您如何管理您的个人信息</h2>\n" +
                    " <ol style=\"line-height:1.6; color:#666666; padding-left:20px;\">\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>访问、更正与删除：</strong>您可以通过App内\"我的\"或\"设置\"页面，查询、更正您的账号基本信息，以及管理（解绑）您已绑定的游戏账号。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>账号注销：</strong>您可以通过客服渠道申请注销圆豆助手账号。注销后，我们将停止为您提供服务，并依据适用法律删除您的个人信息。请注意，注销操作是不可逆的，请谨慎操作。</li>\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>撤回授权：</strong>您可以通过设备权限设置或App内设置，关闭通知、网络等权限，以撤回部分授权。撤回后可能影响对应功能的使用。</li>\n" +
                    " </ol>\n" +
                    " \n" +
                    " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">六、 未成年人保护</h2>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;我们非常重视未成年人的个人信息保护。若您是14周岁以下的未成年人，请在监护人同意和指导下使用本应用。我们根据国家相关法律法规保护未成年人的个人信息。对于经监护人同意而收集的未成年人个人信息，我们只会在法律允许、监护人明确同意或保护未成年人所必要的情况下使用或披露。\n" +
                    " </p>\n" +
                    " \n" +
                    " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">七、 本政策的修订和通知</h2>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;我们可能会适时修订本政策。当条款发生重大变更时，我们会在App内以弹窗、公告等显著方式通知您。若您在修订后的政策正式生效后继续使用我们的服务，即表示您已充分知晓并同意接受修订后的政策的全部约束。\n" +
                    " </p>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;用户承诺在使用本服务过程中遵守法律法规及本政策。若用户存在以下行为（包括但不限于）：提供虚假身份或信息；从事任何破坏服务安全性、稳定性的行为；利用本服务从事任何非法活动；或其他违反本政策约定的行为，我方有权根据情况单方采取限制、暂停、终止部分或全部服务、注销账号等措施，且保留追究用户法律责任的权利。因用户违反本约定造成我方或任何第三方损失的，用户应承担全部赔偿责任。\n" +
                    " </p>\n" +
                    " \n" +
                    " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">八、 如何联系我们</h2>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;如您对本政策或个人信息处理有任何疑问、意见或建议，或需要行使您的相关权利，您可以通过以下方式联系我们：<br/>\n" +
                    "     ● 客服电话：<strong>400-000-0000, 0000-00000000</strong><br/>\n" +
                    "     ● 电子邮件：<strong>support@sampleplay.example</strong><br/>\n" +
                    "     一般情况下，我们将在收到您请求后的15个工作日内回复。\n" +
                    " </p>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;因本政策履行产生的任何争议，双方应优先协商解决，协商不成的，任何一方均可向杭州仲裁委员会提起仲裁申请。\n" +
                    " </p>\n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666;\">\n" +
                    " &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;我方根据本政策需要向用户发送的通知，可通过本应用弹窗、公告、推送或用户预留联系方式发送，通知一经发出即视为有效送达；用户向我方发送通知，应当通过本政策第八条所列联系方式送达。\n" +
                    " </p>\n" +
                    " \n" +
                    " <h2 style=\"color:#333333; font-size:18px; font-weight:bold;\">附件：《第三方SDK目录》</h2>\n" +
                    " <ol style=\"line-height:1.6; color:#666666; padding-left:20px;\">\n" +
                    "     <li style=\"margin-bottom:8px;\"><strong>阿里云验证码（滑块验证码）SDK</strong><br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<strong>使用目的：</strong>用于人机识别与安全风控验证 <br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<strong>第三方主体：</strong>阿里云计算有限公司<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<strong>数据类型：</strong>设备信息（型号、操作系统、屏幕分辨率）、网络信息（IP地址、联网状态）、浏览器环境（UserAgent）、用户行为轨迹（点击、滑动等交互数据，不采集输入内容） 。<br/>\n" +
                    "         &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<strong>处理方式：</strong>加密传输，不存储原始记录 。\n" +
                    "     </li>\n" +
                    " </ol>\n" +
                    " \n" +
                    " <p style=\"text-indent:2em; line-height:1.6; color:#666666; margin-top:15px;\">\n" +
                    "     隐私政策链接：<a href=\"https://help.aliyun.com/document_detail/2857924.html?spm=gcc-ticket-workbench._workbench_ticket.0.0.536c53a2237FDL\" style=\"color:#1E88E5;\">https://help.aliyun.com/document_detail/2857924.html?spm=gcc-ticket-workbench._workbench_ticket.0.0.536c53a2237FDL</a>\n" +
                    " </p>"
        }
    }

    /**
     * Only the layout and one delayed callback are set up here. All routing waits for the Handler,
     * so the splash layout stays on screen for at least SPLASH_DELAY before anything else happens.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        Log.d(TAG, "SplashActivity started")

        // 延迟跳转，展示启动页
        Handler(Looper.getMainLooper()).postDelayed({
            // The Handler is bound to the main Looper, so this runs on the UI thread, which the
            // dialog and the startActivity calls further down need.
            checkPrivacyPolicy()
        }, SPLASH_DELAY)
    }

    /**
     * Consent is stored as an Int, not a Boolean. Only the exact value 1 counts as accepted. On a
     * first launch the key is absent, getInt returns the default 0, and the dialog is shown; any
     * other stored number also shows it.
     */
    private fun checkPrivacyPolicy() {
        try {
            val prefs = getSharedPreferences("app_config", Context.MODE_PRIVATE)
            val isAuthentication = prefs.getInt("is_authentication", 0)

            if (isAuthentication == 1) {
                Log.d(TAG, "Privacy policy already accepted")
                checkLoginStatus()
            } else {
                Log.d(TAG, "Privacy policy not accepted, showing dialog")
                showPrivacyPolicyDialog()
            }
        } catch (e: Exception) {
            // Any exception while reading preferences or building the dialog lands here. The user
            // sees a toast with the exception message and goes to login, skipping the dialog for
            // this launch only, because nothing is written and the next launch checks again.
            Log.e(TAG, "Error checking privacy policy", e)
            Toast.makeText(this, "启动失败: " + e.message, Toast.LENGTH_SHORT).show()
            navigateToLogin()
        }
    }

    /**
     * Builds the dialog by hand so the long policy can scroll. A TextView inside a ScrollView
     * becomes the dialog's custom view. The two buttons are the only ways out, because the dialog
     * is made non-cancelable below.
     */
    private fun showPrivacyPolicyDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("隐私政策")

        val scrollView = ScrollView(this)
        val textView = TextView(this)

        // 增加内边距提升阅读体验
        textView.setPadding(50, 30, 50, 30)
        // textSize is in sp, while the setPadding values just above are raw pixels. On denser
        // screens the margins therefore take up less physical space than the text.
        textView.textSize = 14f
        // Adds 8 pixels of extra space between lines. The multiplier of 1.0 leaves the base line
        // height unchanged.
        textView.setLineSpacing(8f, 1.0f)

        // 支持超链接点击
        textView.movementMethod = LinkMovementMethod.getInstance()

        // 使用 HTML 格式来渲染加粗和下划线
        val htmlContent = getPrivacyPolicyContent()
        // FROM_HTML_MODE_LEGACY separates block elements such as p, h2 and li with blank lines.
        // This two-argument overload requires API level 24 or higher. Only tags and styles that
        // Html understands become spans; the rest of the markup is dropped.
        textView.text = Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_LEGACY)
        scrollView.addView(textView)

        builder.setView(scrollView)

        // Agreeing writes is_authentication = 1 into app_config, the same key that
        // checkPrivacyPolicy reads, so later launches skip the dialog and go straight to
        // checkLoginStatus.
        builder.setPositiveButton("同意") { dialog, _ ->
            // 保存到 app_config.xml
            val prefs = getSharedPreferences("app_config", Context.MODE_PRIVATE)
            val editor = prefs.edit()
            editor.putInt("is_authentication", 1)
            // apply updates the in-memory preferences at once and writes the file in the
            // background, so any read of is_authentication later in this process already sees 1.
            editor.apply()
            Log.d(TAG, "User accepted privacy policy")
            dialog.dismiss()
            // Routing resumes only after consent has been stored, so the login chain never runs
            // while consent is missing.
            checkLoginStatus()
        }

        builder.setNegativeButton("不同意") { dialog, _ ->
            Log.d(TAG, "User rejected privacy policy, closing app")
            dialog.dismiss()
            // finishAffinity finishes this activity and every activity below it in the task that
            // shares its affinity. Nothing is written on rejection, so the dialog appears again on
            // the next launch.
            finishAffinity() // 关闭整个应用
        }

        // Without this, the back key or an outside tap would close the dialog without running
        // either button's handler. No cancel listener is set, so the user would be left on the
        // splash screen with no further routing.
        builder.setCancelable(false) // 不允许点击外部关闭
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * The mobile number stored in the login_free preferences drives everything after this point,
     * because it selects which per-user preferences file is read. A null value (never saved) and
     * an empty value both count as logged out and go to login.
     */
    private fun checkLoginStatus() {
        try {
            val prefs = getSharedPreferences("login_free", Context.MODE_PRIVATE)
            val mobilePhone = prefs.getString("mobile_phone", null)

            if (mobilePhone.isNullOrEmpty()) {
                Log.d(TAG, "login_free.xml not found or mobile phone is empty, redirecting to LoginActivity")
                navigateToLogin()
                return
            }

            // 有手机号，静默登录
            UserInfoManager.getInstance().setMobilePhone(mobilePhone)
            Log.d(TAG, "Found mobile phone: $mobilePhone")
            // UserInfoManager already holds the number at this point, so it stays set even if the
            // chain below falls back to login.
            checkUserInfoAndAutoLogin(mobilePhone)

        } catch (e: Exception) {
            // Mainly covers reading login_free and updating UserInfoManager. The methods called
            // after that catch their own exceptions and route on their own.
            Log.e(TAG, "Error checking login status", e)
            Toast.makeText(this, "启动失败: " + e.message, Toast.LENGTH_SHORT).show()
            navigateToLogin()
        }
    }

    /**
     * Reads the same login_free mobile_phone entry as checkLoginStatus, but reports a failure as
     * null instead of routing. A caller cannot tell a missing number from a read error.
     */
    private fun readMobilePhoneFromFile(): String? {
        return try {
            val prefs = getSharedPreferences("login_free", Context.MODE_PRIVATE)
            prefs.getString("mobile_phone", null)
        } catch (e: Exception) {
            Log.e(TAG, "Error reading mobile phone from file", e)
            null
        }
    }

    /**
     * Per-user data lives in a preferences file named after the number. For example, mobile "123"
     * reads user_info_123. Auto-login needs both app_user_id and securityCode to be non-empty;
     * equipment_id may be null and is only passed on. A null mobilePhone would produce the name
     * user_info_null.
     */
    private fun checkUserInfoAndAutoLogin(mobilePhone: String?) {
        try {
            val userInfoPrefs = getSharedPreferences("user_info_" + mobilePhone, Context.MODE_PRIVATE)
            val appUserId = userInfoPrefs.getString("app_user_id", null)
            val securityCode = userInfoPrefs.getString("securityCode", null)
            val equipmentId = userInfoPrefs.getString("equipment_id", null)

            // 恢复认证状态
            val isCertification = userInfoPrefs.getString("is_certification", null)
            // Certification is restored before the completeness check, so UserInfoManager holds it
            // even when the user is sent to login because of missing fields.
            UserInfoManager.getInstance().setCertification(isCertification)

            if (appUserId.isNullOrEmpty() || securityCode.isNullOrEmpty()) {
                // 关键数据缺失
                Log.d(TAG, "User info file incomplete, creating new one for: " + mobilePhone)
                createNewUserInfo(mobilePhone)
                return
            }

            Log.d(TAG, "User info found, auto login for: " + mobilePhone)
            loadUserDataAndNavigate(mobilePhone, appUserId, securityCode, equipmentId)

        } catch (e: Exception) {
            // A failure here goes to login without a toast, unlike the two earlier checks, so the
            // user sees no sign of it.
            Log.e(TAG, "Error checking user info", e)
            navigateToLogin()
        }
    }

    /**
     * Writes no user data; it only logs and routes to LoginActivity. An incomplete user_info file
     * therefore stays as it is, and the next launch takes this same path until something else
     * fills in app_user_id and securityCode.
     */
    private fun createNewUserInfo(mobilePhone: String?) {
        try {
            // 跳转到登录页重新初始化用户数据
            Log.d(TAG, "Need to re-login to initialize user data for: " + mobilePhone)
            navigateToLogin()

        } catch (e: Exception) {
            Log.e(TAG, "Error creating new user info", e)
            navigateToLogin()
        }
    }

    /**
     * Last gate before MainActivity. The stored fields restore UserInfoManager, but only a
     * non-empty token from TokenManager lets the user skip login. A user with complete preferences
     * but no token still lands on LoginActivity, with UserInfoManager already populated.
     */
    private fun loadUserDataAndNavigate(
        mobilePhone: String?,
        appUserId: String?,
        securityCode: String?,
        equipmentId: String?
    ) {
        try {
            // 设置用户信息到管理器
            UserInfoManager.getInstance().setMobilePhone(mobilePhone)
            // The mobile number is set again with the same value checkLoginStatus already stored,
            // and the app user id is set here for the first time.
            UserInfoManager.getInstance().setAppUserId(appUserId)

            // 恢复认证状态
            val userInfoPrefs = getSharedPreferences("user_info_" + mobilePhone, Context.MODE_PRIVATE)
            val isCertification = userInfoPrefs.getString("is_certification", null)
            // Reads the same file and key as checkUserInfoAndAutoLogin, so the value set here
            // matches the earlier one unless the file changed in between.
            UserInfoManager.getInstance().setCertification(isCertification)

            // 检查 token 是否存在
            val token = TokenManager.getInstance().getToken()
            // The log reports only whether a token exists, never the token itself.
            Log.d(TAG, "Checking token: " + (if (token.isNullOrEmpty()) "null or empty" else "exists"))

            if (token.isNullOrEmpty()) {
                Log.w(TAG, "Token not found, need to re-login")
                navigateToLogin()
                return
            }

            Log.d(TAG, "Auto login successful, navigating to MainActivity")
            navigateToMain()

        } catch (e: Exception) {
            Log.e(TAG, "Error loading user data", e)
            navigateToLogin()
        }
    }

    /**
     * Calling finish after startActivity removes the splash screen from the back stack. Pressing
     * back on LoginActivity then leaves the task instead of returning here.
     */
    private fun navigateToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }

    /**
     * Same pattern as navigateToLogin. It is reached only from the token check in
     * loadUserDataAndNavigate, so MainActivity opens only after consent, a stored number, a
     * complete user_info file and a token have all been found.
     */
    private fun navigateToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
