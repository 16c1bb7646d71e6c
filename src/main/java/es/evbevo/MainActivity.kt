/*
 * Single activity that draws edge to edge and hands all of its content to the EvbeVoRoot
 * composable.
 */
package es.evbevo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            EvbeVoRoot()
        }
    }
}
