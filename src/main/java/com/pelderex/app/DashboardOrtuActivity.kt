package com.pelderex.app

import androidx.appcompat.app.AppCompatActivity

// Only as far as the build needs: the screen is written in the issue of its area.
class DashboardOrtuActivity : AppCompatActivity()
