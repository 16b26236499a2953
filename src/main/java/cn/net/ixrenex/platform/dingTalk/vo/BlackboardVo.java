package cn.net.ixrenex.platform.dingTalk.vo;

import lombok.AccessLevel;
import lombok.Data;
import lombok.experimental.FieldDefaults;

/** 钉钉的公告VO对象类 */
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
public class BlackboardVo {
    /** 发表人 */
    String author;
    /** 隐私等级 */
    int privateLevel;
    /** 是否开启钉一下 */
    boolean ding;
    /** 指定发送部门的ID列表 */
    int[] receiverDeptIdList;
    /** 指定发送人的ID列表 */
    String[] receiverUserIdList;
    /** 标题 */
    String title;
    /** 是否置顶 */
    boolean pushTop;
    /** 正文 */
    String content;
    /** 栏目ID */
    String categoryId;
    /** 封面图片的媒体ID */
    String coverpicMediaid;
    /** 附件列表 */
    String[] attachments;
}
