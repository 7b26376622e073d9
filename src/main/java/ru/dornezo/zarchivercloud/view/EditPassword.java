/*
 * A text field that forces password input and shows an icon at its end edge: on the left under a
 * right-to-left layout, otherwise on the right. Tapping the icon switches the text between masked
 * and plain. The constructor sets the masked state and the icon, onTouchEvent detects taps in the
 * icon region and flips passwordVisible, and setEnabled ties both toggling and the icon to the
 * enabled state.
 */
package ru.dornezo.zarchivercloud.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;
import ru.dornezo.zarchivercloud.R;

public class EditPassword extends EditText {
  public boolean toggleEnabled;
  public boolean passwordVisible;

  public final Drawable hiddenIcon;
  public final Drawable visibleIcon;
  /**
   * Read once at construction; it decides which side the icon sits on and where taps are tested.
   */
  public final boolean isRtl;

  public EditPassword(Context context, AttributeSet attrs) {
    super(context, attrs);
    setMaxLines(1);

    visibleIcon = context.getDrawable(R.drawable.ic_password_visible);
    hiddenIcon = context.getDrawable(R.drawable.ic_password_hidden);
    isRtl = getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;

    // The password variation is applied only if its bits are missing, and then the input type is
    // replaced with plain text plus password.
    if ((getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != InputType.TYPE_TEXT_VARIATION_PASSWORD) {
      setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    toggleEnabled = true;
    // The selection is saved and restored around the transformation change so the cursor stays
    // where it was.
    final int selStart = getSelectionStart();
    final int selEnd = getSelectionEnd();
    // passwordVisible is still false at this point, so the text starts masked.
    if (passwordVisible) {
      setTransformationMethod(null);
    } else {
      setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
    setSelection(selStart, selEnd);
    updateIcon();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      setAutofillHints("password");
    }
  }

  public final void updateIcon() {
    Drawable icon = passwordVisible ? visibleIcon : hiddenIcon;

    if (isRtl) {
      setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    } else {
      setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP && toggleEnabled) {
      // The hit zone spans the hidden icon's width plus 50 pixels from the icon's edge; its bounds
      // are set when updateIcon first shows it in the constructor.
      Rect bounds = hiddenIcon.getBounds();
      int touchX = (int) event.getX();
      int iconPadding = 50;
      int threshold;

      if (isRtl) {
        int left = 0;
        threshold = left + bounds.width() + iconPadding;
        if (touchX <= threshold) {
          passwordVisible = !passwordVisible;
          int start = getSelectionStart();
          int end = getSelectionEnd();

          if (passwordVisible) {
            setTransformationMethod(null);
          } else {
            setTransformationMethod(PasswordTransformationMethod.getInstance());
          }

          setSelection(start, end);
          updateIcon();
          // The up event becomes a cancel before it reaches the superclass, so a tap on the icon
          // is not handled as an ordinary release.
          event.setAction(MotionEvent.ACTION_CANCEL);
          performClick();
        }
      } else {
        int right = getWidth();
        // Width 600 and icon width 48 give a threshold of 502, so an up event at x 502 or more
        // toggles; under right-to-left the same sizes require x at most 98.
        threshold = right - bounds.width() - iconPadding;
        if (touchX >= threshold) {
          passwordVisible = !passwordVisible;
          int start = getSelectionStart();
          int end = getSelectionEnd();

          if (passwordVisible) {
            setTransformationMethod(null);
          } else {
            setTransformationMethod(PasswordTransformationMethod.getInstance());
          }

          setSelection(start, end);
          updateIcon();
          event.setAction(MotionEvent.ACTION_CANCEL);
          performClick();
        }
      }
    }
    return super.onTouchEvent(event);
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Disabling also removes the icon and stops toggling; enabling restores both.
    setPasswordVisibleSupport(enabled);
  }

  public void setPasswordVisibleSupport(boolean toggleable) {
    this.toggleEnabled = toggleable;
    if (toggleable) {
      updateIcon();
    } else {
      setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
    }
  }
}
