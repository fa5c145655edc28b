// The stand-in host's class loader: the game stand-ins (net.minecraft, com.mojang), Fabric's stand-ins
// (net.fabricmc) and the mod (com.selvilin) are defined here from the class path after Mixin transformed them,
// so each start has fresh static state; libraries come from the parent.
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class TransformingClassLoader extends ClassLoader {
    private static final String[] OWN = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "com.selvilin."};
    private final IMixinTransformer transformer;

    TransformingClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super(parent);
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        boolean own = false;
        for (String prefix : OWN) {
            own |= name.startsWith(prefix);
        }
        if (!own) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> cls = findLoadedClass(name);
            if (cls == null) {
                cls = findClass(name);
            }
            if (resolve) {
                resolveClass(cls);
            }
            return cls;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        byte[] bytes;
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
        bytes = transformer.transformClass(MixinEnvironment.getCurrentEnvironment(), name, bytes);
        return defineClass(name, bytes, 0, bytes.length);
    }
}
