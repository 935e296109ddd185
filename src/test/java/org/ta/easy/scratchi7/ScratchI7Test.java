package org.ta.easy.scratchi7;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.ta.easy.AppTestBase;
import org.ta.easy.R;
import org.ta.easy.activity.menu.Messages;

import java.time.Duration;

public class ScratchI7Test extends AppTestBase {
    @Test
    public void t() {
        Messages a = Robolectric.buildActivity(Messages.class).create().get();
        View v = a.findViewById(R.id.toolbar);
        System.out.println("SIZE after create " + v.getWidth() + " laidOut=" + v.isLaidOut());
        Robolectric.buildActivity(Messages.class).setup();
        Messages b = Robolectric.buildActivity(Messages.class).setup().get();
        View w = b.findViewById(R.id.toolbar);
        System.out.println("SIZE after setup " + w.getWidth() + " laidOut=" + w.isLaidOut());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("SIZE after idle " + w.getWidth());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        System.out.println("SIZE after idleFor " + w.getWidth());
        View d = b.getWindow().getDecorView();
        System.out.println("SIZE decor " + d.getWidth() + " attached=" + d.isAttachedToWindow() + " root=" + d.getRootView() + " vri=" + d.getParent() + " hasFocus=" + b.hasWindowFocus());
        shadowOf(Looper.getMainLooper()).runToEndOfTasks();
        System.out.println("SIZE end " + w.getWidth() + " decor " + d.getWidth());
    }
}
