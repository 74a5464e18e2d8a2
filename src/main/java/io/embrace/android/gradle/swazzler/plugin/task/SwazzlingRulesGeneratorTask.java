package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.plugin.SmartSwazzlingRulesBuilder;

/**
 * generateEmbraceSwazzlingRulesFor&lt;Variant&gt;: saves the rules that the swazzle transform recorded
 * in this build to the rules file of the app project.
 */
public class SwazzlingRulesGeneratorTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {

    @Override
    public void onRun() {
        final SmartSwazzlingRulesBuilder rulesBuilder = context.getSmartSwazzlingRulesBuilder();
        if (rulesBuilder == null) {
            throw new TaskException("The swazzle transform did not run in this build; no rules to save.");
        }
        rulesBuilder.saveSwazzlingRules();
    }
}
