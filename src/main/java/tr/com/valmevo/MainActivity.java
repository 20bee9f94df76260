package tr.com.valmevo;

import android.app.Activity;

/** Экран после входа; остальное приложение не входит в эту часть */
public class MainActivity extends Activity {
}
