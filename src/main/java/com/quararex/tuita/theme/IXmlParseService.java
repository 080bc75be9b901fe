/*
 * Contract for turning a theme XML stream into a theme name paired with its lines.
 */
package com.quararex.tuita.theme;

import com.quararex.util.Pair;

import java.io.InputStream;
import java.util.List;

public interface IXmlParseService {
	Pair<String,List<ThemeLine>> getThemeByParseXml(InputStream inputStream)throws Exception;
}
