package io.openim.android.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.openim.android.demo.databinding.ViewMainStartupBinding;

/** The aapt-linked resources reach Robolectric: a first-commit binding inflates its layout. */
@RunWith(RobolectricTestRunner.class)
public class BuildPipelineTest {
    @Test
    public void startupBindingInflatesItsLayout() {
        Application app = RuntimeEnvironment.getApplication();
        ViewMainStartupBinding binding = ViewMainStartupBinding.inflate(LayoutInflater.from(app));
        assertTrue(binding.getRoot() instanceof LinearLayout);
        assertEquals(R.id.startupRetry, binding.startupRetry.getId());
        assertEquals(app.getString(R.string.retry), binding.startupRetry.getText().toString());
    }

    @Test
    public void bindingNamesTheFirstMissingView() {
        Application app = RuntimeEnvironment.getApplication();
        LinearLayout root = new LinearLayout(app);
        TextView message = new TextView(app);
        message.setId(R.id.startupMessage);
        root.addView(message);
        NullPointerException e = assertThrows(NullPointerException.class,
                () -> ViewMainStartupBinding.bind(root));
        assertTrue(e.getMessage(), e.getMessage().endsWith("id/startupRetry"));
    }
}
