package com.quateno.sefuda.xx8437

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quateno.sefuda.R
import com.quateno.sefuda.rx8743.DefaultActivity

class GoAway : AppCompatActivity() {
    private lateinit var timer: Thread

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_go_away)
        supportActionBar?.hide()
        // A background thread waits 2 s, then opens DefaultActivity. This activity is not
        // finished, so it stays on the back stack.
        timer = object : Thread() {
            override fun run() {
                try {
                    sleep(2000)
                    startActivity(Intent(this@GoAway, DefaultActivity::class.java))
                } catch (e: InterruptedException) {
                    // An interrupted sleep skips the launch.
                    e.printStackTrace()
                }
            }
        }
        timer.start()

    }

    // A splash that is left or rebuilt during the wait cancels its own launch, so DefaultActivity
    // opens at most once.
    override fun onDestroy() {
        timer.interrupt()
        super.onDestroy()
    }
}
