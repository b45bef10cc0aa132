package com.pelnotec.app.security

import androidx.appcompat.app.AppCompatActivity

// SKELETON: written by its issue
class VerificationCodeActivity : AppCompatActivity()
