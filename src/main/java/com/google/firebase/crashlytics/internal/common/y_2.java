package com.google.firebase.crashlytics.internal.common;

import java.io.InputStream;

/**
 * Every implementation must supply all three methods; none has a default.
 */
interface y_2
{
    InputStream a();
    
    String b();
    
    a4.a0_2.d_2.b_2 c();
}
