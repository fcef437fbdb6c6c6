package app.openconnect;

import androidx.appcompat.app.AppCompatActivity;

/** The screen after sign-in. */
public class MainActivity extends AppCompatActivity {
}
