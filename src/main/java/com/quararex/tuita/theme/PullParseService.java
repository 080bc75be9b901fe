/*
 * Reads a theme XML stream in one pass of pull-parser events and returns a Pair. The key is the
 * theme name and the value is the list of ThemeLine objects. A theme start tag creates the pair
 * and list, and a line start tag builds a ThemeLine from its attributes. A child start tag records
 * in mark which field the next text event fills. A line end tag appends the current line. The
 * locals mark and themeLine carry that state from one event to the next.
 */
package com.quararex.tuita.theme;

import android.util.Log;

import com.quararex.util.Pair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParseService implements IXmlParseService {
	

	@Override
	public Pair<String,List<ThemeLine>> getThemeByParseXml(InputStream inputStream)throws Exception {
		Pair<String,List<ThemeLine>> theme = null;
	    List<ThemeLine> lines= null;
	    ThemeLine themeLine = null;
	    String mark = null;//标明 wordNum,lineStartX 等标签
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = factory.newPullParser();
		parser.setInput(inputStream, "utf-8");//根据指定的流输出信息
		int event= parser.getEventType();
		
		while(event!=XmlPullParser.END_DOCUMENT){//判断时候解析到了XML文档的尾部，如果没有到尾部，就继续循环解析
			String typeName= parser.getName();//获取标签的类型 theme ，line ，wordNum
			
			switch(event){
			case XmlPullParser.START_DOCUMENT://判断现在是不是文档的开头
				break;
			case XmlPullParser.START_TAG://判断现在是不是标签节点
				
				Log.v("TAG", "typeName="+typeName);
				if("theme".equals(typeName)){//如果是theme节点，就新建主题对象和线条列表
					theme = new Pair<String,List<ThemeLine>>();
					lines = new ArrayList<ThemeLine>();
					/*我们需要告诉系统我们想搜寻的属性在什么位置，我们根据这个位置就能定位到我们想要的属性*/
					Integer.parseInt(parser.getAttributeValue(0)); //获取id属性首次出现的下标0
					// Attributes are read by position, not by name, so the XML must list them in a
					// fixed order. Index 1 is taken as the theme name.
					String name=parser.getAttributeValue(1);    //获取name属性首次出现的下标1
					theme.setKey(name);
				}else if("line".equals(typeName)){
					themeLine = new ThemeLine();
					// Line attributes are positional too: index 0 becomes the id, index 1 the line
					// type and index 2 a hex color.
					String value=parser.getAttributeValue(2); 
					int type=Integer.parseInt(parser.getAttributeValue(1));   
					int balance=Integer.parseInt(parser.getAttributeValue(0));   
					// Parsing as long and then narrowing lets an eight-digit hex color with the
					// top bit set, such as FF00FF00, wrap to a negative int with the same 32 bits.
					// Integer.parseInt with radix 16 would reject that value as out of range.
					int color= (int)Long.parseLong(value, 16);
					themeLine.setColor(color);
					themeLine.setLineType(type);
					themeLine.setId(balance);
				}
				else if("wordNum".equals(typeName)){
					mark = "wordNum";
				}
				else if("lineStartX".equals(typeName)){
					mark = "lineStartX";
				}
				else if("lineStartY".equals(typeName)){
					mark = "lineStartY";
				}
				else if("lineEndX".equals(typeName)){
					mark = "lineEndX";
				}
				else if("lineEndY".equals(typeName)){
					mark = "lineEndY";
				}
				else if("lineHeightY".equals(typeName)){
					mark = "lineHeightY";
				}

				break;
		    case XmlPullParser.END_TAG://判断当前的事件是否是标签元素结束事件
		        if("line".equals(typeName)){//判断结束标签 
		            // Clearing themeLine after the append means each line element gets a new
		            // object, and no later element can change one already in the list.
		            lines.add(themeLine);
		            themeLine=null;
		        }
		        break;
		    case XmlPullParser.TEXT:
		        String text = parser.getText();//获取事件的值是  
		        // mark is cleared after one use. The whitespace text that follows the child's end
		        // tag then matches no branch and is not parsed into the field again.
		        if("wordNum".equals(mark)){
					themeLine.setWordNum(Integer.parseInt(text));
					mark = null;
				}
		        else if("lineStartX".equals(mark)){
					themeLine.setLineStartX(Integer.parseInt(text));
					mark = null;
				}
		        else if("lineStartY".equals(mark)){
					themeLine.setLineStartY(Integer.parseInt(text));
					mark = null;
				}
		        else if("lineEndX".equals(mark)){
					themeLine.setLineEndX(Integer.parseInt(text));
					mark = null;
				}
		        else if("lineEndY".equals(mark)){
					themeLine.setLineEndY(Integer.parseInt(text));
					mark = null;
				}
		        else if("lineHeightY".equals(mark)){
					themeLine.setLineHeightY(Integer.parseInt(text));
					mark = null;
				}
		  }
		event = parser.next(); //跳到下一个event
		}
		// The stream must contain a theme element, because theme and lines are still null here if
		// none was seen.
		Log.v("TAG", "size="+lines.size()+"");
		theme.setValue(lines);
		return theme;
		   
	}

	

}
