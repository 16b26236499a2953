/*
 * Provides static entry points that drive workflow records through a WorkflowServ bean, which is
 * looked up from the Spring context on first use and cached in a static field. Submission
 * validates the request into a Workflow object, applies any target step, auditors and sub-flow
 * routing, and runs the before hooks. It then keeps jumping steps until toStepPre accepts one,
 * runs the action and the after hooks, and creates the to-do items. Recall and cancel follow the
 * order validate, before hook, operation, after hook. A validation or delete message other than
 * "success" is thrown as a RuntimeException carrying that message.
 */
package cn.net.ixrenex.platform.workflow;

import cn.net.ixrenex.core.factory.SpringBeanFactory;
import cn.net.ixrenex.platform.workflow.service.WorkflowServ;
import cn.net.ixrenex.platform.workflow.vo.Workflow;
import cn.net.ixrenex.platform.workflow.vo.WorkflowParam;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class WorkflowFactory {

	private static WorkflowServ workflowServ;

	public static JSONObject create(String wfCode,String busiId,String wfRecordTitle) {
		if(workflowServ==null) {
			workflowServ = SpringBeanFactory.getBeanByType(WorkflowServ.class);
		}
		return workflowServ.create(wfCode, busiId, wfRecordTitle);
	}

	public static JSONObject submit(WorkflowParam wfParam) {
		return submitPrivate(wfParam,false);
	}

	/**
	 * Keeps auto-submitting while the next step has exactly one auditor, the action is "submit",
	 * allowSkip is "Y", multiaudit is not "Y", and checkPassNum reports that this auditor has
	 * passed the record before. For example, auditUserName ["u1"] with allowSkip "Y" and a pass
	 * count of 1 submits for u1 and loops on the returned step. The first failed condition stops
	 * the loop and returns the current step. wfRecordId is read only from the first step.
	 */
	public static JSONObject runAutoSubmit(JSONObject nextStep,String wfCode,String busiId,String actionCode) {
		String wfRecordId = nextStep.getString("wfRecordId");
		while (true) {
			JSONArray auditUserName = nextStep.getJSONArray("auditUserName");
			String allowSkip = nextStep.getString("allowSkip");
			String multiaudit = nextStep.getString("multiaudit");
			if(auditUserName!=null && auditUserName.size()==1 &&
					actionCode.equals("submit") &&
					"Y".equals(allowSkip) && 
					! "Y".equals(multiaudit)) {
				// This uses the cached service directly, so it must already have been resolved by
				// an earlier create or submit call.
				int passNum = workflowServ.checkPassNum(wfRecordId, auditUserName.getString(0));
				if (passNum>0) {
					// 进行自动提交；
					WorkflowParam wfParam = new WorkflowParam(wfCode, nextStep.getString("stepCode"), actionCode, busiId);
					wfParam.setComment("用户审批过，由系统自动审批。");
					wfParam.setWfSubStepId(nextStep.getString("wfSubStepId"));
					wfParam.setWfSubId(nextStep.getString("wfSubId"));
					nextStep = autoSubmit(wfParam);
				}else {
					break;
				}
			}else {
				break;
			}
		}
		return nextStep;
	}

	public static JSONObject autoSubmit(WorkflowParam wfParam) {
		return submitPrivate(wfParam,true);
	}

	/**
	 * Shared by submit and autoSubmit; the flag is passed to runAction and suppresses the
	 * notification at the end.
	 */
	private static JSONObject submitPrivate(WorkflowParam wfParam,boolean autoSubmit) {
		if(workflowServ==null) {
			workflowServ = SpringBeanFactory.getBeanByType(WorkflowServ.class);
		}
		JSONObject param = new JSONObject();
		param.put("wfCode", wfParam.getWfCode());
		param.put("stepCode",wfParam.getStepCode());
		param.put("actionCode", wfParam.getActionCode());
		param.put("busiId", wfParam.getBusiId());
		param.put("comment", wfParam.getComment());
		param.put("password", wfParam.getPassword());
		Workflow workflow = new Workflow();
		String validateMsg = workflowServ.validate(param,workflow);
		if(!"success".equals(validateMsg)) {
			throw new RuntimeException(validateMsg);
		}
		// An explicit target step or auditor list from the caller overrides what validate put into
		// the business data.
		if(wfParam.getToStepCode() != null && !wfParam.getToStepCode().isBlank()) {
			Workflow.Business business = workflow.getBusiness();
			business.setToStepcode(wfParam.getToStepCode());
		}
		if(wfParam.getAuditUsers() !=null && !wfParam.getAuditUsers().isEmpty()) {
			JSONArray auditUsers = wfParam.getAuditUsers();
			Workflow.Business business = workflow.getBusiness();
			business.setAuditUsers(auditUsers.toJavaList(String.class));
		}
		//子流程支持
		String wfSubStepId = wfParam.getWfSubStepId();
		// Without a sub-step id the normal before processing runs; inside a sub-flow, only a
		// "submit" that finds a following sub-step skips it.
		if(wfSubStepId == null || wfSubStepId.isBlank()) {
			workflowServ.before(workflow);
		}else {
			workflow.setWfSubStepId(wfSubStepId);
			String actionCode = wfParam.getActionCode();
			if(actionCode.equalsIgnoreCase("submit")) {
				//找到下一个子步骤；
				JSONObject nextSubStep = workflowServ.nextSubStep(wfParam.getWfSubId(),wfSubStepId);
				if(nextSubStep != null) {
					Workflow.Business business = workflow.getBusiness();
					business.setToStepcode(wfParam.getStepCode());
					business.setToStepname(nextSubStep.getString("toStepname"));
					business.setWfSubId(wfParam.getWfSubId());
					business.setWfSubStepId(nextSubStep.getString("subStepId"));
					business.setAuditType("subFlow");
					business.setAuditUsers(nextSubStep.getList("auditUser", String.class));
					business.setAuditFullname(nextSubStep.getString("auditFullname"));
				}else {
					//当前节点的子流程结束了：
					workflowServ.before(workflow);
				}
			}else {
				workflowServ.before(workflow);
			}
		}

		workflowServ.action(workflow,"before");
		// The loop ends only when toStepPre returns true; each pass moves to the business target
		// step, clears the sub-step and runs the before processing again.
		boolean flag = workflowServ.toStepPre(workflow);
		while (!flag) {
			/**
			 * 找不到下一个节点，进行循环跳转，将跳转的步骤也视为一次操作。
			 */
			workflow.setStepCode(workflow.getBusiness().getToStepcode());
			workflow.setWfSubStepId(null);
			workflowServ.before(workflow);
			workflowServ.action(workflow,"before");

			flag = workflowServ.toStepPre(workflow);
		}

		workflow.setAuditResultLabel(wfParam.getAuditResultLabel());
		JSONObject nextStep = workflowServ.runAction(workflow,autoSubmit);
		workflowServ.action(workflow,"after");
		// The stepCode of the returned next step decides which to-do items are created.
		String nextStepCode = nextStep.getString("stepCode");
		workflowServ.todo(workflow,nextStepCode);
		if(!autoSubmit) {
			//不是自动提交时才需要通知
			workflowServ.wfNotify(workflow);
		}
		
		return nextStep;
	}

	public static String delete(String wfCode,String busiId) {
		if(workflowServ==null) {
			workflowServ = SpringBeanFactory.getBeanByType(WorkflowServ.class);
		}
		String msg = workflowServ.delete(wfCode,busiId);
		if(!"success".equals(msg)) {
			throw new RuntimeException(msg);
		}
		return msg;
	}

	public static String recall(String wfCode,String busiId,String comment) {
		if(workflowServ==null) {
			workflowServ = SpringBeanFactory.getBeanByType(WorkflowServ.class);
		}
		JSONObject param = new JSONObject();
		param.put("wfCode", wfCode);
		param.put("busiId", busiId);
		param.put("comment",comment);
		Workflow workflow = new Workflow();
		String validateMsg = workflowServ.recallValidate(param,workflow);
		if(!"success".equals(validateMsg)) {
			throw new RuntimeException(validateMsg);
		}
		// Recall and cancel both run their before hooks, then the operation, then their after
		// hooks, and return the literal "success".
		workflowServ.recallDeal(workflow,"before");
		workflowServ.recall(workflow);
		workflowServ.recallDeal(workflow,"after");
		return "success";
	}

	public static String cancel(String wfCode,String busiId,String comment) {
		if(workflowServ==null) {
			workflowServ = SpringBeanFactory.getBeanByType(WorkflowServ.class);
		}
		JSONObject param = new JSONObject();
		param.put("wfCode", wfCode);
		param.put("busiId", busiId);
		param.put("comment",comment);
		Workflow workflow = new Workflow();
		String validateMsg = workflowServ.cancelValidate(param,workflow);
		if(!"success".equals(validateMsg)) {
			throw new RuntimeException(validateMsg);
		}
		workflowServ.cancelDeal(workflow,"before");
		workflowServ.cancel(workflow);
		workflowServ.cancelDeal(workflow,"after");
		return "success";
	}

	public static String editor(String wfRecordId) {
		if(workflowServ==null) {
			workflowServ = SpringBeanFactory.getBeanByType(WorkflowServ.class);
		}
		return workflowServ.editor(wfRecordId);

	}
}
