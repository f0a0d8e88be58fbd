/*
 * Abstract activity base that adds no members to Base2Activity.
 */
package com.syneno.function.edit.ui;

import com.syneno.app.Base2Activity;

public abstract class BaseMediaEditActivity extends Base2Activity {
}
