/*
 * Holds the three paths the image generator needs: the title band template, the ending logo
 * template and the font file. BasicCollectionGenerator builds one per template config, and
 * FFmpegImageGenerator reads the paths while composing its commands.
 */
package com.ixbetia.platform.ixroria;

public final class ManualCollectionImageGeneratorContext {

    final String titleImageTemplatePath;
    final String endingLogoTemplatePath;
    final String fontFilePath;

    public ManualCollectionImageGeneratorContext(String titleImageTemplatePath, String endingLogoTemplatePath, String fontFilePath) {
        this.titleImageTemplatePath = titleImageTemplatePath;
        this.endingLogoTemplatePath = endingLogoTemplatePath;
        this.fontFilePath = fontFilePath;
    }

    public String getTitleImageTemplatePath() {
        return this.titleImageTemplatePath;
    }

    public String getEndingLogoTemplatePath() {
        return this.endingLogoTemplatePath;
    }

    public String getFontFilePath() {
        return this.fontFilePath;
    }


}
