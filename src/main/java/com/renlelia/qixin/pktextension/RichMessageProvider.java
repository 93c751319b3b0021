/*
 * Turns a rich-message XML extension into a RichMessageExt that holds one typed entry for each
 * recognized item. parseExtension walks the events up to the closing tag of the element it started
 * on. For each item start tag it reads the type attribute and hands the same parser to a matching
 * process method, which fills a fresh entry object. That method consumes events through the item's
 * end tag and then adds the entry to the shared RichMessageExt. Each process method returns with
 * the parser on the item's end tag, so the outer loop resumes right after that item.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.Article;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RichMessageProvider implements PacketExtensionProvider {

	/**
	 * Values compared against the item's type attribute to pick which entry class and process
	 * method handle the item.
	 */
	private final static String SESSION_FILE = "sessionFile";
	private final static String SESSION_TEXT = "text";
	private final static String SESSION_IMAGE = "image";
	private final static String SESSION_VOICE = "voice";
	private static final String SESSION_NEWS = "news";// 新闻类消息

	private final static String TAG = RichMessageProvider.class.getSimpleName();

	/**
	 * Set to the type string of each item as it is dispatched, so after a parse it holds the last
	 * recognized type; as an instance field it keeps that value between calls.
	 */
	private String mReturnResult = "";

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		// Captured before any advance so the loop below can recognise the closing tag of this same
		// element and stop there.
		final String name = parser.getName();
		final Map<String, String> attMap = new HashMap<String, String>();

		for (int i = 0; i < parser.getAttributeCount(); i++) {
			attMap.put(parser.getAttributeName(i), parser.getAttributeValue(i));
		}

		RichMessageExt richMessageExt = new RichMessageExt();
		// Empties the entry list before parsing so the result holds only the items of this
		// element.
		richMessageExt.getRichMsgs().clear();

		while (true) {
			// Each pass advances exactly one event; only an item start tag leads to a dispatch,
			// and other events just fall through to the stop check.
			if (parser.next() == XmlPullParser.START_TAG && parser.getName().equals("item")) {
				// Items whose type matches none of the five constants are not parsed; their child
				// events then pass through this outer loop one by one and are ignored.
				String value = parser.getAttributeValue("", "type");

				if (value.equals(SESSION_FILE)) {
					SessionFileExt sessionFileExt = new SessionFileExt();
					mReturnResult = SESSION_FILE;
					sessionFileExt.setType(value);
					processSessionFile(parser, sessionFileExt, richMessageExt);
				} else if (value.equals(SESSION_TEXT)) {
					SessionTextExt sessionTextExt = new SessionTextExt();
					mReturnResult = SESSION_TEXT;
					sessionTextExt.setType(value);
					processSessionText(parser, sessionTextExt, richMessageExt);
				} else if (value.equals(SESSION_IMAGE)) {
					SessionImageExt sessionImageExt = new SessionImageExt();
					mReturnResult = SESSION_IMAGE;
					sessionImageExt.setType(value);
					processSessionImage(parser, sessionImageExt, richMessageExt);
				} else if (value.equals(SESSION_VOICE)) {
					SessionVoiceExt sessionVoiceExt = new SessionVoiceExt();
					mReturnResult = SESSION_VOICE;
					sessionVoiceExt.setType(value);
					processSessionVoice(parser, sessionVoiceExt, richMessageExt);
				} else if (value.equals(SESSION_NEWS)) {
					SessionNewsExt sessionNewsExt = new SessionNewsExt();
					mReturnResult = SESSION_NEWS;
					sessionNewsExt.setType(value);
					processSessionNews(parser, sessionNewsExt, richMessageExt);
				}
			}

			// Compares against the captured element name, so the loop ends on the element's
			// closing tag; after a dispatched item the current name is "item", which does not
			// match.
			if (name.equals(parser.getName())) {
				break;
			}
		}
		return richMessageExt;
	}

	/**
	 * Reads the child elements of a file item into sessionFileExt; elements with other names are
	 * skipped, and the entry is added only when the item's end tag is reached.
	 */
	public void processSessionFile(XmlPullParser parser, SessionFileExt sessionFileExt, RichMessageExt richMessageExt)
			throws Exception {

		while (true) {

			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("id")) {
					// The extra next() moves onto the element's text; for an empty element it
					// lands on the end tag instead and the field stays unset.
					if (parser.next() == XmlPullParser.TEXT) {
						sessionFileExt.setId(parser.getText());
					}
				} else if (parser.getName().equals("name")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionFileExt.setName(parser.getText());
					}
				} else if (parser.getName().equals("mimeType")) {
					// The mimeType text is consumed and discarded, so no field is filled for it.
					if (parser.next() == XmlPullParser.TEXT) {
						/**
						 * this is mimeType , reserve the interface ,doNothing
						 */
					}
				} else if (parser.getName().equals("size")) {
					if (parser.next() == XmlPullParser.TEXT) {
						// Long.valueOf throws NumberFormatException on non-numeric text, and that
						// propagates out through parseExtension.
						sessionFileExt.setFileSize(Long.valueOf(parser.getText()));
					}

				} else if (parser.getName().equals("downloadURL")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionFileExt.setDownloadURL(parser.getText());
					}

				} else if (parser.getName().equals("digest")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionFileExt.setDigest(parser.getText());
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// The item's end tag is the point where the finished entry is added to the result
				// and control returns to parseExtension.
				if (parser.getName().equals("item")) {
					richMessageExt.addRichMsgs(sessionFileExt);
					break;
				}
			}

			// At document end this returns without adding the entry, so a truncated item is
			// dropped.
			if (eventType == XmlPullParser.END_DOCUMENT) {
				return;
			}

		}

	}

	/**
	 * Text items read only the content child; the entry is added at the item's end tag, or dropped
	 * if the document ends first.
	 */
	public void processSessionText(XmlPullParser parser, SessionTextExt sessionTextExt, RichMessageExt richMessageExt)
			throws Exception {
		while (true) {

			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("content")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionTextExt.setContent(parser.getText());
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					richMessageExt.addRichMsgs(sessionTextExt);
					break;
				}
			}

			if (eventType == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}

	}

	/**
	 * Follows the same steps as processSessionFile, filling an image entry from the same child
	 * element names.
	 */
	public void processSessionImage(XmlPullParser parser, SessionImageExt sessionImageExt, RichMessageExt richMessageExt)
			throws Exception {
		while (true) {

			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("id")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionImageExt.setId(parser.getText());
					}
				} else if (parser.getName().equals("name")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionImageExt.setName(parser.getText());
					}
				} else if (parser.getName().equals("mimeType")) {
					if (parser.next() == XmlPullParser.TEXT) {
					}
				} else if (parser.getName().equals("size")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionImageExt.setFileSize(Long.valueOf(parser.getText()));
					}
				} else if (parser.getName().equals("downloadURL")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionImageExt.setDownloadURL(parser.getText());
					}
				} else if (parser.getName().equals("digest")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionImageExt.setDigest(parser.getText());
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					richMessageExt.addRichMsgs(sessionImageExt);
					break;
				}
			}

			if (eventType == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}

	}

	/**
	 * Like the file and image readers, except that the numeric child is length rather than size,
	 * again parsed with Long.valueOf.
	 */
	public void processSessionVoice(XmlPullParser parser, SessionVoiceExt sessionVoiceExt, RichMessageExt richMessageExt)
			throws Exception {

		while (true) {

			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("id")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionVoiceExt.setId(parser.getText());
					}
				} else if (parser.getName().equals("name")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionVoiceExt.setName(parser.getText());
					}
				} else if (parser.getName().equals("mimeType")) {
					if (parser.next() == XmlPullParser.TEXT) {
					}
				} else if (parser.getName().equals("length")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionVoiceExt.setLength(Long.valueOf(parser.getText()));
					}
				} else if (parser.getName().equals("downloadURL")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionVoiceExt.setDownloadURL(parser.getText());
					}
				} else if (parser.getName().equals("digest")) {
					if (parser.next() == XmlPullParser.TEXT) {
						sessionVoiceExt.setDigest(parser.getText());
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("item")) {
					richMessageExt.addRichMsgs(sessionVoiceExt);
					break;
				}
			}

			if (eventType == XmlPullParser.END_DOCUMENT) {
				return;
			}
		}

	}

	/**
	 * 处理新闻类消息
	 * 
	 * @param parser
	 * @param sessionNewsExt
	 * @param richMessageExt
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private void processSessionNews(XmlPullParser parser, SessionNewsExt sessionNewsExt, RichMessageExt richMessageExt)
			throws IOException, XmlPullParserException {
		// Article ids are assigned per news item in document order, so the first article gets "0",
		// the second "1", and so on.
		int id = 0;// 文章id标记：从0开始

		while (true) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				if (parser.getName().equals("article")) {// 文章标签
					Article article = new Article();
					article.setArticleId(String.valueOf(id));
					id++;// id+1

					while (true) {
						eventType = parser.next();

						if (eventType == XmlPullParser.START_TAG) {
							if (parser.getName().equals("title")) {// 文章名字
								// nextText reads the element's text and leaves the parser on its
								// end tag, so the next iteration moves past that element.
								article.setTitle(parser.nextText());
							} else if (parser.getName().equals("desc")) {// 文章描述
								article.setDesc(parser.nextText());
							} else if (parser.getName().equals("url")) {// 文章URL
								article.setUrl(parser.nextText());
							} else if (parser.getName().equals("picUrl")) {// 文章图片URL
								article.setPicUrl(parser.nextText());
							}
						} else if (eventType == XmlPullParser.END_TAG) {
							// The article is added only at its own end tag; nested elements with
							// other names are passed over.
							if (parser.getName().equals("article")) {// 一个文章单元的结束
								sessionNewsExt.addArticle(article);// 一个文章加入到list中
								break;
							}
						}

						// Breaking here leaves eventType at END_DOCUMENT, so the outer check below
						// ends the method as well without adding the unfinished article.
						if (eventType == XmlPullParser.END_DOCUMENT) {
							break;
						}
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// 如果到item的结束标签了，也就是xml数据该读完了
				if (parser.getName().equals("item")) {
					// The news entry with all of its collected articles is added only when the
					// item closes.
					richMessageExt.addRichMsgs(sessionNewsExt);
					break;
				}
			}

			if (eventType == XmlPullParser.END_DOCUMENT) {
				break;
			}
		}

	}
}
