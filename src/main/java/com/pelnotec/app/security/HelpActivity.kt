package com.pelnotec.app.security

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

/**
 * 帮助页面，显示二维码图片并提供关闭功能
 */
class HelpActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        
        // 设置返回按钮点击事件
        val backButton = findViewById<ImageButton>(R.id.back_button)
        backButton.setOnClickListener {
            finish()
        }
        
        // 设置二维码图片点击事件，实现自动识别
        val qrCodeImage = findViewById<ImageView>(R.id.qr_code_image)
        qrCodeImage.setOnClickListener {
            recognizeQRCode(qrCodeImage)
        }
    }
    
    /**
     * 识别二维码图片内容
     */
    private fun recognizeQRCode(qrCodeImage: ImageView) {
        Toast.makeText(this, "正在识别二维码...", Toast.LENGTH_SHORT).show()
        
        // 加载图片
        val bitmap: Bitmap? = try {
            // decodeResource can return null instead of throwing when the image cannot be decoded,
            // so both failures end at the null check below.
            BitmapFactory.decodeResource(resources, R.drawable.qr_code)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (bitmap == null) {
            Toast.makeText(this, "无法加载二维码图片", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 识别二维码
        try {
            val result = decodeQRCode(bitmap)
            if (result != null) {
                handleQRCodeResult(result)
            } else {
                Toast.makeText(this, "未检测到二维码，请确保图片清晰", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "识别失败: ${e.message}", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }
    
    /**
     * 解码二维码图片
     */
    private fun decodeQRCode(bitmap: Bitmap): String? {
        val width = bitmap.width
        val height = bitmap.height
        // The array holds one ARGB int per pixel, row by row. A 300×300 bitmap needs 90,000
        // entries, and the stride equals the width so the rows are packed without gaps.
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        
        val source = RGBLuminanceSource(width, height, pixels)
        // HybridBinarizer turns luminance into black and white using local thresholds, which copes
        // with uneven contrast across the image.
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
        
        // Limiting the formats to QR_CODE skips the other barcode readers, while TRY_HARDER spends
        // extra time searching for the code.
        val hints = mapOf(
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)
        )
        
        return try {
            val reader = MultiFormatReader()
            // decode throws when no code is found, and that case is turned into null so the caller
            // shows its "not detected" toast.
            reader.decode(binaryBitmap, hints)?.text
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * 处理二维码识别结果
     */
    private fun handleQRCodeResult(result: String) {
        Toast.makeText(this, "识别结果: $result", Toast.LENGTH_LONG).show()
        
        when {
            result.startsWith("http://") || result.startsWith("https://") -> {
                // 网址，在浏览器中打开
                try {
                    // ACTION_VIEW lets the system pick a handler. If none exists, startActivity
                    // throws and the toast reports the error.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(result))
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "无法打开链接: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
            result.startsWith("weixin://") -> {
                // 微信链接
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(result))
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "未安装微信或无法打开", Toast.LENGTH_SHORT).show()
                }
            }
            else -> {
                // 其他类型，复制到剪贴板并显示
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("二维码内容", result)
                clipboard.setPrimaryClip(clip)
                Toast.makeText(this, "已复制内容: $result", Toast.LENGTH_LONG).show()
            }
        }
    }
}
