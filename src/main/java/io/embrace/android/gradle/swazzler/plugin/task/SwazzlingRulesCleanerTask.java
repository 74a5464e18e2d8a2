package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.plugin.SmartSwazzlingRulesBuilder;

/**
 * cleanEmbraceSwazzlingRulesFor&lt;Variant&gt;: deletes the smart swazzling rules file, so that the
 * swazzle transform after it swazzles every class.
 */
public class SwazzlingRulesCleanerTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    @Override
    public void onRun() {
        new SmartSwazzlingRulesBuilder(context).deleteSwazzlingRulesFile();
    }
}
