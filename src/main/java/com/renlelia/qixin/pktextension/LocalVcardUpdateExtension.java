/*
 * Builds an XMPP IQ that uploads a batch of locally stored contacts to the server as vCards. The
 * constructor takes the whole contact list plus a half-open index window, and getChildElementXML
 * turns only the entries inside that window into externalContact elements under one
 * updateExternalContact. A RESULT-type IQ gets an empty child element instead. The date and JID
 * lists are filled through their add methods, read back through their getters, and not written
 * into the XML.
 */
package com.renlelia.qixin.pktextension;

import com.renlelia.qixin.service.LocalVcard;
import com.renlelia.qixin.utils.ChineseHelper;

import java.util.ArrayList;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class LocalVcardUpdateExtension extends IQ
{
    // 本地vcard的集合
    private ArrayList<LocalVcard> mLocalVcard = new ArrayList<LocalVcard>();

    private ArrayList<String> mDateList = new ArrayList<String>();

    private ArrayList<String> mJids = new ArrayList<String>();

    /**
     * Start index, inclusive; the no-argument constructor leaves it and mEnd at 0, so that form
     * produces an empty updateExternalContact.
     */
    private int mBegin;

    /**
     * End index, exclusive; it is clamped by the list size during serialization, not here.
     */
    private int mEnd;

    public LocalVcardUpdateExtension()
    {
        super();
    }

    /**
     * 初始化对象
     * 
     * @param allLocalVcardInfo
     * @param begin
     * @param end
     */
    public LocalVcardUpdateExtension(ArrayList<LocalVcard> allLocalVcardInfo,
            int begin, int end)
    {
        // The caller's list is kept by reference, so changes made to it before serialization show
        // up in the XML.
        mLocalVcard = allLocalVcardInfo;
        mBegin = begin;
        mEnd = end;
    }

    public ArrayList<String> getDateList()
    {
        // Returns the live list, so callers can change it directly.
        return mDateList;
    }

    public void addDateList(String date)
    {
        mDateList.add(date);
    }

    public ArrayList<String> getJids()
    {
        return mJids;
    }

    public void addJids(String jid)
    {
        mJids.add(jid);
    }

    /**
     * 获取发送给服务器的IQ字符串值
     */
    @Override
    public String getChildElementXML()
    {
        String result;
        StringBuffer buf = new StringBuffer();
        // For a RESULT-type IQ the child element is the empty string, since the shared buffer has
        // had nothing appended yet.
        if (getType().equals(IQ.Type.RESULT)) {
            result = buf.toString();
        }
        else {
            buf.append("<jeExtension xmlns=\"http://ejiahe.com/eim/private-contact\">");
            buf.append("<updateExternalContact>");
            // 遍历vcard信息，依次输出
            for (int i = mBegin; i < mLocalVcard.size() && i < mEnd; i++) {
                // 获取vcard数据
                ArrayList<String> companyEmailList = mLocalVcard.get(i).getCompanyEmailList();
                ArrayList<String> homeEmailList = mLocalVcard.get(i).getHomeEmailList();
                ArrayList<String> workCellList = mLocalVcard.get(i).getWorkCellNumList();
                ArrayList<String> workVoiceList = mLocalVcard.get(i).getWorkVoiceNumList();
                ArrayList<String> workPagerList = mLocalVcard.get(i).getWorkPagerNumList();
                ArrayList<String> workFaxList = mLocalVcard.get(i).getWorkFaxNumList();
                ArrayList<String> homeCellList = mLocalVcard.get(i).getHomeCellNumList();
                ArrayList<String> homeVoiceList = mLocalVcard.get(i).getHomeVoiceNumList();

                // 根据内容组装vcard xml字符串
                buf.append("<externalContact  " + "id=\"" + StringUtils.escapeForXML(mLocalVcard.get(i).getJid())
                        + "\" " + "name=\"" + StringUtils.escapeForXML(mLocalVcard.get(i).getNickName()) + "\">");
                buf.append("<vCard  xmlns=\"vcard-temp\">");
                // Fields with no local data are emitted as empty placeholder elements, and ROLE is
                // always the constant 0.
                buf.append("<VERSION/><FN></FN><N><FAMILY/><GIVEN/><MIDDLE/></N>");
                buf.append("<ORG><ORGNAME></ORGNAME><ORGUNIT></ORGUNIT></ORG>");
                buf.append("<ROLE>0</ROLE>");
                buf.append("<NOTE></NOTE>");
                buf.append("<URL></URL>");
                buf.append("<TITLE></TITLE>");
                buf.append("<NICKNAME>" + StringUtils.escapeForXML(mLocalVcard.get(i).getNickName()) + "</NICKNAME>");
                buf.append("<PHOTO><TYPE/><BINVAL/></PHOTO>");
                // Each address becomes its own EMAIL element, and an empty list writes none; work
                // addresses carry WORK where home ones carry HOME.
                for (String companyEmail : companyEmailList) {
                    buf.append("<EMAIL><WORK/><INTERNET/><PREF/><USERID>"
                            + StringUtils.escapeForXML(companyEmail) + "</USERID></EMAIL>");
                }
                for (String homeEmail : homeEmailList) {
                    buf.append("<EMAIL><HOME/><INTERNET/><PREF/><USERID>" + StringUtils.escapeForXML(homeEmail)
                            + "</USERID></EMAIL>");

                }
                // Phone numbers follow the same pattern, one TEL element each, tagged WORK or HOME
                // plus CELL, VOICE, PAGER or FAX according to the list they come from.
                for (String workCell : workCellList) {
                    buf.append("<TEL><WORK/><CELL/><NUMBER>" + StringUtils.escapeForXML(workCell)
                            + "</NUMBER></TEL>");
                }
                for (String workVoice : workVoiceList) {
                    buf.append("<TEL><WORK/><VOICE/><NUMBER>" + StringUtils.escapeForXML(workVoice)
                            + "</NUMBER></TEL>");
                }
                for (String workPager : workPagerList) {
                    buf.append("<TEL><WORK/><PAGER/><NUMBER>" + StringUtils.escapeForXML(workPager)
                            + "</NUMBER></TEL>");
                }
                for (String workFax : workFaxList) {
                    buf.append("<TEL><WORK/><FAX/><NUMBER>" + StringUtils.escapeForXML(workFax) + "</NUMBER></TEL>");
                }
                for (String homeCell : homeCellList) {
                    buf.append("<TEL><HOME/><CELL/><NUMBER>" + StringUtils.escapeForXML(homeCell)
                            + "</NUMBER></TEL>");
                }
                for (String homeVoice : homeVoiceList) {
                    buf.append("<TEL><HOME/><VOICE/><NUMBER>" + StringUtils.escapeForXML(homeVoice)
                            + "</NUMBER></TEL>");
                }
                // Two keywords are derived from the nickname, its full pinyin and its short pinyin
                // form, and escaped like the other text.
                buf.append("<CATEGORIES>");
                buf.append("<KEYWORD>"
                        + StringUtils.escapeForXML(ChineseHelper.hanziToPinyin(mLocalVcard.get(i).getNickName()))
                        + "</KEYWORD>");
                buf.append("<KEYWORD>"
                        + StringUtils.escapeForXML(ChineseHelper.hanziToShortPinyin(mLocalVcard.get(i).getNickName()))
                        + "</KEYWORD>");
                buf.append("</CATEGORIES>");
                buf.append("</vCard>");
                buf.append("</externalContact>");
            }
            buf.append("</updateExternalContact>");
            buf.append("</jeExtension>");
            result = buf.toString();
        }

        return result;
    }

}
