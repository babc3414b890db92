package kae;

import org.jetbrains.kotlin.android.synthetic.AndroidComponentRegistrar;
import org.jetbrains.kotlin.com.intellij.mock.MockProject;
import org.jetbrains.kotlin.compiler.plugin.ComponentRegistrar;
import org.jetbrains.kotlin.config.CompilerConfiguration;

/** Registers the synthetic view properties; the plugin's own registrar refuses to run from Kotlin 1.8. */
public class ViewExtensionsRegistrar implements ComponentRegistrar {
    @Override
    public void registerProjectComponents(MockProject project, CompilerConfiguration configuration) {
        AndroidComponentRegistrar.Companion.registerViewExtensions(configuration, false, project);
    }

    @Override
    public boolean getSupportsK2() {
        return false;
    }
}
