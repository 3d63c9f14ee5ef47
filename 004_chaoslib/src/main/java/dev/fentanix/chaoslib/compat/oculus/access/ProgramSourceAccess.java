/*
 * Exposes a program source's shader properties and its blend mode override through two getters.
 */
package dev.fentanix.chaoslib.compat.oculus.access;

import net.irisshaders.iris.gl.blending.BlendModeOverride;
import net.irisshaders.iris.shaderpack.properties.ShaderProperties;

public interface ProgramSourceAccess {
    ShaderProperties getShaderProperties();

    BlendModeOverride getBlendModeOverride();
}
