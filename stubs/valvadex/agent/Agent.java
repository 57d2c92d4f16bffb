// Stand-in for the agent's weaver (its premain): merges each @Weaving class of the plug-in jar into the class of the
// same name as that class loads.
package valvadex.agent;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Agent implements Opcodes {
    private static final String ORIGIN = "valvadex/agent/api/weaving/OriginMethod";

    public static void premain(String pluginJar, Instrumentation inst) throws IOException {
        final Map<String, ClassReader> weaves = new HashMap<String, ClassReader>();
        JarFile jar = new JarFile(pluginJar);
        for (JarEntry entry : Collections.list(jar.entries())) {
            if (entry.getName().endsWith(".class")) {
                ClassReader reader = new ClassReader(jar.getInputStream(entry));
                ClassNode node = read(reader);
                if (node.invisibleAnnotations != null) {
                    for (AnnotationNode a : node.invisibleAnnotations) {
                        if (a.desc.equals("Lvalvadex/agent/api/weaving/Weaving;")) {
                            weaves.put(node.name, reader);
                        }
                    }
                }
            }
        }
        inst.appendToSystemClassLoaderSearch(jar);
        Configure.getInstance(); // sets ConfLogSink before any woven code reads it
        inst.addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain,
                    byte[] bytes) {
                ClassReader weave = weaves.get(name);
                if (weave == null) {
                    return null;
                }
                try {
                    return merge(read(new ClassReader(bytes)), read(weave));
                } catch (Throwable t) {
                    Logger.println("weaver", t);
                    return null;
                }
            }
        });
    }

    private static ClassNode read(ClassReader reader) {
        ClassNode node = new ClassNode();
        reader.accept(node, ClassReader.SKIP_FRAMES);
        return node;
    }

    static byte[] merge(ClassNode target, ClassNode weave) {
        for (FieldNode field : weave.fields) {
            boolean has = false;
            for (FieldNode f : target.fields) {
                has |= f.name.equals(field.name);
            }
            if (!has) {
                target.fields.add(field);
            }
        }
        for (MethodNode method : weave.methods) {
            if ((method.access & ACC_ABSTRACT) != 0) {
                continue;
            }
            MethodNode origin = null;
            for (MethodNode m : target.methods) {
                if (m.name.equals(method.name) && m.desc.equals(method.desc)) {
                    origin = m;
                }
            }
            if (method.name.equals("<init>")) {
                if (origin != null) {
                    appendConstructor(origin, method, weave.superName);
                }
                continue;
            }
            if (origin != null) {
                origin.name = method.name + "$origin";
                origin.access = origin.access & ~(ACC_PUBLIC | ACC_PROTECTED) | ACC_PRIVATE;
                for (AbstractInsnNode insn : method.instructions.toArray()) {
                    if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).owner.equals(ORIGIN)) {
                        method.instructions.insert(insn, callOrigin(target.name, origin));
                        method.instructions.remove(insn);
                    }
                }
            }
            target.methods.add(method);
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    /** Loads this and the arguments, calls the original and leaves its result, or null for void, on the stack. */
    private static InsnList callOrigin(String owner, MethodNode origin) {
        InsnList call = new InsnList();
        boolean isStatic = (origin.access & ACC_STATIC) != 0;
        int slot = 0;
        if (!isStatic) {
            call.add(new VarInsnNode(ALOAD, slot++));
        }
        for (Type arg : Type.getArgumentTypes(origin.desc)) {
            call.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
            slot += arg.getSize();
        }
        call.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin.name, origin.desc, false));
        if (Type.getReturnType(origin.desc) == Type.VOID_TYPE) {
            call.add(new InsnNode(ACONST_NULL));
        }
        return call;
    }

    /** Runs what the weave constructor does after its super call at the end of the target constructor. */
    private static void appendConstructor(MethodNode target, MethodNode weave, String superName) {
        InsnList body = weave.instructions;
        AbstractInsnNode first = body.getFirst();
        while (!(first instanceof MethodInsnNode && ((MethodInsnNode) first).owner.equals(superName)
                && ((MethodInsnNode) first).name.equals("<init>"))) {
            first = first.getNext();
        }
        boolean work = false;
        for (AbstractInsnNode insn = first.getNext(); insn != null; insn = insn.getNext()) {
            work |= insn.getOpcode() >= 0 && insn.getOpcode() != RETURN;
        }
        if (!work) {
            return;
        }
        while (body.getFirst() != first) {
            body.remove(body.getFirst());
        }
        body.remove(first);
        LabelNode end = new LabelNode();
        for (AbstractInsnNode insn : target.instructions.toArray()) {
            if (insn.getOpcode() == RETURN) {
                target.instructions.set(insn, new JumpInsnNode(GOTO, end));
            }
        }
        target.instructions.add(end);
        target.instructions.add(body);
        target.tryCatchBlocks.addAll(weave.tryCatchBlocks);
    }
}
