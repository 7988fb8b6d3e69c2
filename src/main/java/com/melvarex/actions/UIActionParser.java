package com.melvarex.actions;

public class UIActionParser {

    // Entry point: parse an action string into a UIAction
    public static UIAction parseUIAction(String actionString) {
        // actionString must not be null. The tests run in this order and use contains, so if a
        // string holds the names of two types, the earlier test wins; a new type whose name
        // overlaps an existing one must be placed with that in mind. Types built with new
        // UIAction(...) get no parameters, even when the string has some.
        String uiAction = actionString.replace("mozzo://", "");

        if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION))) {
            return new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION))) {
            return new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN))) {
            return generateActionWithParams(uiAction, UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_SEARCH_VIEW))) {
            return new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY))) {
            return generateActionWithParams(uiAction, UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY))) {
            return generateActionWithParams(uiAction, UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_SETTINGS_VIEW))) {
            return new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.CONTACT_SUPPORT))) {
            return generateActionWithParams(uiAction, UIAction.UIActionType.CONTACT_SUPPORT);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_CREDITS_VIEW))) {
            return new UIAction(UIAction.UIActionType.OPEN_CREDITS_VIEW);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_ISSUE_VIEW))) {
            return generateActionWithParams(uiAction, UIAction.UIActionType.OPEN_ISSUE_VIEW);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_WEB_ARTICLE))) {
            return generateActionWithParams(uiAction, UIAction.UIActionType.OPEN_WEB_ARTICLE);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW))) {
            return new UIAction(UIAction.UIActionType.OPEN_BOOKMARKS_VIEW);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_APPLICATION))) {
            return generateActionWithParams(uiAction, UIAction.UIActionType.OPEN_APPLICATION);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.RESTORE_PURCHASES))) {
            return new UIAction(UIAction.UIActionType.RESTORE_PURCHASES);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.SEND_MAIL))) {
            return new UIAction(UIAction.UIActionType.SEND_MAIL);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.RESET_DATA))) {
            return new UIAction(UIAction.UIActionType.RESET_DATA);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.PURCHASE_ARTICLE))) {
            return generateActionWithParams(uiAction, UIAction.UIActionType.PURCHASE_ARTICLE);
        } else if (uiAction.contains(UIAction.UIActionType.getName(UIAction.UIActionType.OPEN_AUDIO_PLAYER))) {
            return generateActionWithParams(uiAction, UIAction.UIActionType.OPEN_AUDIO_PLAYER);
        }

        // Nothing matched. NONE has no case in UIActionManager, so performing it does nothing.
        return new UIAction(UIAction.UIActionType.NONE);
    }

    /**
     * Used for the types whose strings carry key=value data. The string that matched the type is
     * passed on so the type name can be cut out of it.
     */
    private static UIAction generateActionWithParams(String uiAction, UIAction.UIActionType actionType) {
        UIAction newAction = new UIAction(actionType);
        appActionParameters(uiAction, actionType, newAction);
        return newAction;
    }

    private static void appActionParameters(String uiAction, UIAction.UIActionType actionType, UIAction newAction) {
        String params = uiAction.replace(UIAction.UIActionType.getName(actionType), "");
        String[] parameters = params.split("\\|\\|");

        for (String param :  parameters) {
            if (param.startsWith("identifier=")) {
                newAction.addParameter("action_identifier", param.replace("identifier=", ""));
            }
            else if (param.startsWith("url=")) {
                newAction.addParameter("action_url", param.replace("url=", ""));
            }
            else if (param.startsWith("storeUrl=")) {
                newAction.addParameter("action_store_url", param.replace("storeUrl=", ""));
            }
            else if (param.startsWith("contentId=")) {
                newAction.addParameter("contentId", param.replace("contentId=", ""));
            }
            else if (param.startsWith("rubricId=")) {
                newAction.addParameter("rubricId", param.replace("rubricId=", ""));
            }
            else if (param.startsWith("productId=")) {
                newAction.addParameter("productId", param.replace("productId=", ""));
            }
            else if (param.startsWith("articleId=")) {
                newAction.addParameter("articleId", param.replace("articleId=", ""));
            }
            else if (param.startsWith("feedUrl=")) {
                newAction.addParameter("feedUrl", param.replace("feedUrl=", ""));
            }
            else if (param.startsWith("articleUrl=")) {
                newAction.addParameter("articleUrl", param.replace("articleUrl=", ""));
            }
            else if (param.startsWith("title=")) {
                newAction.addParameter("title", param.replace("title=", ""));
            }
            else if (param.startsWith("to=")) {
                newAction.addParameter("to", param.replace("to=", ""));
            }
        }
    }


}
