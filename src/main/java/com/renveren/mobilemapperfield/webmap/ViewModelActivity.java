package com.renveren.mobilemapperfield.webmap;

import androidx.activity.ComponentActivity;

/**
 * Base of the web map screens that keep their state in a ViewModel. ComponentActivity supplies
 * getViewModelStore() and getLifecycle() on top of the framework Activity.
 */
public class ViewModelActivity extends ComponentActivity {
}
