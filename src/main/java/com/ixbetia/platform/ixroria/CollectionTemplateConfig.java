/*
 * Immutable paths and language for collection templates. templatesFolder and fontPath have
 * getters, while language is read through its package-private field by code in this package.
 */
package com.ixbetia.platform.ixroria;

/**
 * Where a collection's template images and font are (templatesFolder ends with '/'), and the
 * language of its texts.
 */
public final class CollectionTemplateConfig {
    final String templatesFolder;
    final String fontPath;
    final CollectionLanguage language;

    public CollectionTemplateConfig(
            String templatesFolder,
            String fontPath,
            CollectionLanguage language) {
        this.templatesFolder = templatesFolder;
        this.fontPath = fontPath;
        this.language = language;
    }

    public String getTemplatesFolder() {
        return templatesFolder;
    }

    public String getFontPath() {
        return fontPath;
    }
}
