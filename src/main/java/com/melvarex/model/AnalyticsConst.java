/*
 * Groups fixed string constants for analytics names, keys and values, with no logic, so each value
 * is exactly the text other code sends or compares. Most Java names are English while the strings
 * are French words joined by underscores, so neither can be derived from the other. Several values
 * hold accented characters, so the source must be compiled with an encoding that keeps them, or
 * the strings change.
 */
package com.melvarex.model;

public class AnalyticsConst {

	public static final String CONTENT_ID = "contentId";
	public static final String URL = "url";
	public static final String PRODUCT_ID = "productId";
	/**
	 * The string is nom, not name: look keys up through the constant, never by guessing from its
	 * Java name.
	 */
	public static final String NAME = "nom";
	/**
	 * CONTENT_CODE and CONTENT_ID are different strings, code and contentId.
	 */
	public static final String CONTENT_CODE = "code";
	public static final String KEYWORD = "mot_clé";
	public static final String EDITOR_SUBSCRIPTION = "abonnement_éditeur";
	/**
	 * SUBSCRIBER_CONNECTED and SUBSCRIBER_DISCONNECTED are distinct strings; any comparison
	 * against them must match the accents exactly.
	 */
	public static final String SUBSCRIBER_CONNECTED = "connecté";
	public static final String SUBSCRIBER_DISCONNECTED = "déconnecté";
	
	public static final String INTERSTITIAL_DISPLAYED = "interstitiel_affiché";
	public static final String INTERSTITIAL_CLICKED = "interstitiel_selectionné";
	
	// Store Tag
	public static final String STORE_SUBSCRIPTIONS_DISPLAYED 	= "offres_abonnements_affichées";
	public static final String STORE_SUBSCRIPTION_PURCHASED 	= "abonnement_souscrit";
	public static final String STORE_SUBSCRIPTION 				= "abonné_store";
	public static final String STORE_SUBSCRIBER					= "abonné";
	public static final String STORE_NON_SUBSCRIBER				= "non_abonné";
	
	// User properties
	public static final String USER_PROPERTIES = "propriétés_utilisateur";
	
	// Options reader
	public static final String READER_OPTIONS 		= "options_de_lecture";
	public static final String PAGE_BOOKMARK 		= "favori_ajouté";
	public static final String PREVIOUS_BUTTON_CLICKED = "page_précédente_cliquée";
	public static final String SIMPLE_PAGE 			= "mode_simple_page";
	public static final String NIGHT_MODE			= "mode_nuit";
	public static final String LANDSCAPE_MODE		= "mode_landscape";
	public static final String TWIN_VIEW_MODE		= "mode_twin_view";
	public static final String ENRICHMENT_ACTIVATED = "enrichissement_affiché";
	public static final String SEARCH_ACTIVATED 	= "recherche_activée";
	public static final String SEARCH_CP_ACTIVATED 	= "recherche_cp_activée";
	public static final String REFLOW_ARTICLE_DISPLAYED = "article_reflow_affiché";
	public static final String ASSOCIATED_APP_OPENED = "application_associée_ouverte";
	
	public static final String READ_ISSUE = "édition_lue";
	public static final String ISSUE_PAGE_OPENED = "fiche_édition_ouverte";
	public static final String ISSUE_DOWNLOADED = "édition_téléchargée";
	public static final String ISSUE_PURCHASED = "édition_achetée";
	public static final String ISSUE_DELETED = "édition_supprimée";
	
	public static final String ISSUE_SHARED = "édition_partagée";
	public static final String WEB_LINK_CLICKED = "lien_web_ouvert";
	
	public static final String LIBRARY_CONTAIN_ISSUES = "nb_éditions_téléchargées";
	
	// Push notification
	public static final String PUSH_ACTIVATION = "état_activation_push";
	/**
	 * PUSH_ACTIVATED and PUSH_DEACTIVATED are plain strings, separate from the PUSH_ACTIVATION
	 * string just above them.
	 */
	public static final String PUSH_ACTIVATED = "activé";
	public static final String PUSH_DEACTIVATED = "desactivé";
	
	// Reader Mode tracking
	public static final String SEARCH_MODE = "mode_de_recherche";
	public static final String SORT_BY = "tri_par";
	
	// Page reader
	public static final String PAGE_DISPLAYED = "page_affichée";
	/**
	 * By its own text this entry expects a count of seconds.
	 */
	public static final String DURATION = "durée_en_secondes";
	public static final String PAGE_NUMBER = "page";
	public static final String TYPE = "type";

}
