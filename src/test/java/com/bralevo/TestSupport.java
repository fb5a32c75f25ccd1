package com.bralevo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bralevo.xmlParser.JavaXMLParser;

import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers shared by the tests: a config of their own, loaded through the parser's parse step,
 * the log the stand-ins write, and the main looper on which SDK listeners run.
 */
public class TestSupport {
    /** Loads a config made of "dotted.key=value" entries; every other key is missing. */
    public static void config(String... entries) {
        Map<String, Object> tree = new TreeMap<>();
        for (String entry : entries) {
            String[] keyValue = entry.split("=", 2);
            String[] path = keyValue[0].split("\\.");
            Map<String, Object> node = tree;
            for (int i = 0; i < path.length - 1; i++) {
                node = (Map<String, Object>) node.computeIfAbsent(path[i], k -> new TreeMap<String, Object>());
            }
            node.put(path[path.length - 1], keyValue[1]);
        }
        try {
            JavaXMLParser.getInstance().parse(new ByteArrayInputStream(("<config>" + xml(tree) + "</config>").getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xml(Map<String, Object> tree) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, Object> entry : tree.entrySet()) {
            Object value = entry.getValue();
            String inner = value instanceof Map ? xml((Map<String, Object>) value) : value.toString().replace("&", "&amp;").replace("<", "&lt;");
            text.append('<').append(entry.getKey()).append('>').append(inner).append("</").append(entry.getKey()).append('>');
        }
        return text.toString();
    }

    /** True when a log line under the tag contains the text. */
    public static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.equals(tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Sets a private static field, to start a test from the state a new process has. */
    public static void setStatic(Class<?> owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to two seconds for work on another thread to make the condition true. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /** Runs what is queued on the main looper, where the SDKs call their listeners. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
