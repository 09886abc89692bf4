/*
 * Encoder that builds its own PatternLayout so the appid conversion word is registered before the
 * pattern is parsed.
 */
package at.prilara.common.log;

import ch.qos.logback.classic.PatternLayout;

public class PatternLayoutEncoder extends ch.qos.logback.classic.encoder.PatternLayoutEncoder {

    @Override
    public void start() {
        PatternLayout patternLayout = new PatternLayout();
        patternLayout.setContext(context);
        patternLayout.setPattern(getPattern());
        patternLayout.setOutputPatternAsHeader(outputPatternAsHeader);
        // Registered before start, which parses the pattern, so %appid maps to
        // AppInstanceIdConverter.
        patternLayout.getDefaultConverterMap().put(AppInstanceIdConverter.TAG_NAME, AppInstanceIdConverter.class.getName());
        patternLayout.start();
        this.layout = patternLayout;
        super.start();
    }

}
