/*
 * Holds shared constants; address tag ids run from 0 (all) to 26, giving 27 tags.
 */
package jp.co.velralio.advop.addressbook.com;

public class Const {

    public static final int CONTROLLED_APPS_MAX = 128;
    public static final int ADDRESS_TAG_ID_MAX = 26;
    public static final int ADDRESS_TAG_ID_ALL = 0;
    public static final int NUM_OF_ADDRESS_TAGS = ADDRESS_TAG_ID_MAX + 1;
}
