package cn.dalranex.yuanye

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate must run before setContent so the activity's state is restored first.
        super.onCreate(savedInstanceState)
        setContent { App() }
    }
}
