package com.telsavio.pocptt

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.telsavio.pocptt.databinding.ActivityMainBinding
import org.osmdroid.config.Configuration

/**
 * The launcher: the consent gate, then the main PTT screen.
 */
class MainActivity : AppCompatActivity() {
    lateinit var prefs: Prefs
    lateinit var b: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        ScreenLock.apply(this)
        prefs = Prefs(this)
        // No Application class: the stored theme is applied here, before the window is built.
        AppCompatDelegate.setDefaultNightMode(prefs.themeMode)
        super.onCreate(savedInstanceState)
        // ConsentActivity never checks consent itself, so the gate is here.
        if (!prefs.consentAccepted) {
            startActivity(Intent(this, ConsentActivity::class.java))
            finish()
            return
        }
        // osmdroid's MapView reads its configuration when the layout inflates it.
        Configuration.getInstance().load(this, getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
    }
}
