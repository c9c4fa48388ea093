/*
 * Re-exposes int values from seven of R's nested classes under nested classes with the same names,
 * so a reference such as R.drawable.splashscreen_logo can be written
 * AppStrings.drawable.splashscreen_logo with only its first segment changed. Every field is a
 * public static int whose initializer copies the same-named field of the matching R nested class.
 * No field reads another, and the file declares no methods. Each nested class is initialized
 * separately, the first time one of its fields is read, and that one step runs every assignment in
 * the class in textual order. Every class here has a private constructor, so the types act only as
 * namespaces.
 */
package app.dalderen.messenger;

/**
 * Final, with no fields of its own. Its nested classes copy R's nested-class names exactly, lower
 * case included, so a caller's qualified reference changes only in its first segment. Renaming one
 * of them would break that one-for-one swap.
 */
public final class AppStrings {
  /**
   * Without an explicit constructor, Java would add an implicit public no-argument one, because
   * the class is public. Making it private means no code outside this class can create an
   * instance, and nothing inside creates one.
   */
  private AppStrings() {}

  /**
   * Three values from R.color. Because the fields are not final, none is a compile-time constant:
   * they cannot be switch case labels or annotation arguments, and each use reads this field at
   * run time. The value is set when the class is initialized. Since the field is public, any code
   * can reassign it later. Such a write changes only this copy, never R.color's field, and every
   * later reader of this field sees the new value.
   */
  public static final class color {
    /**
     * This initializer runs during class initialization, which happens at most once per class
     * loader, even if several threads touch the class at the same moment. A first read from any
     * thread therefore sees the copied value rather than the default 0, unless some code has since
     * reassigned it.
     */
    public static int colorPrimary = R.color.colorPrimary;
    public static int iconBackground = R.color.iconBackground;
    public static int splashscreen_background = R.color.splashscreen_background;

    /**
     * The same reasoning as the outer constructor applies: this public nested class would
     * otherwise get an implicit public constructor. An instance would carry no data, because every
     * member is static.
     */
    private color() {}
  }

  /**
   * The largest group, with 704 fields. Reading any one of them, for example
   * drawable.splashscreen_logo, initializes the whole class and copies all 704 values from
   * R.drawable in one pass; sibling groups are not touched. Names are kept in ascending order,
   * which clusters them by prefix. A new entry has to be placed by hand to keep that order. A
   * duplicate name does not compile, and neither does a name missing from R.drawable.
   */
  public static final class drawable {
    /**
     * The cinema block has 47 fields over 18 keys, running from audience to viewer. Every key
     * except viewer has a continuation entry. Twelve keys have a glim entry; audience, carry,
     * config, first and queue do not, and viewer has only its base entry. That gives 17 × 2 + 12 +
     * 1 = 47. A key and variant combination that is absent here has no field to read, and adding
     * one also needs the matching R.drawable entry.
     */
    public static int assets_activityreference_cinemaaudience = R.drawable.assets_activityreference_cinemaaudience;
    public static int assets_activityreference_cinemaaudiencecontinuation = R.drawable.assets_activityreference_cinemaaudiencecontinuation;
    public static int assets_activityreference_cinemacarry = R.drawable.assets_activityreference_cinemacarry;
    public static int assets_activityreference_cinemacarrycontinuation = R.drawable.assets_activityreference_cinemacarrycontinuation;
    public static int assets_activityreference_cinemaconfig = R.drawable.assets_activityreference_cinemaconfig;
    public static int assets_activityreference_cinemaconfigcontinuation = R.drawable.assets_activityreference_cinemaconfigcontinuation;
    public static int assets_activityreference_cinemadraft = R.drawable.assets_activityreference_cinemadraft;
    public static int assets_activityreference_cinemadraftcontinuation = R.drawable.assets_activityreference_cinemadraftcontinuation;
    public static int assets_activityreference_cinemadraftglim = R.drawable.assets_activityreference_cinemadraftglim;
    public static int assets_activityreference_cinemaempty = R.drawable.assets_activityreference_cinemaempty;
    public static int assets_activityreference_cinemaemptycontinuation = R.drawable.assets_activityreference_cinemaemptycontinuation;
    public static int assets_activityreference_cinemaemptyglim = R.drawable.assets_activityreference_cinemaemptyglim;
    public static int assets_activityreference_cinemafinish = R.drawable.assets_activityreference_cinemafinish;
    public static int assets_activityreference_cinemafinishcontinuation = R.drawable.assets_activityreference_cinemafinishcontinuation;
    public static int assets_activityreference_cinemafinishglim = R.drawable.assets_activityreference_cinemafinishglim;
    public static int assets_activityreference_cinemafirst = R.drawable.assets_activityreference_cinemafirst;
    public static int assets_activityreference_cinemafirstcontinuation = R.drawable.assets_activityreference_cinemafirstcontinuation;
    public static int assets_activityreference_cinemagroups = R.drawable.assets_activityreference_cinemagroups;
    public static int assets_activityreference_cinemagroupscontinuation = R.drawable.assets_activityreference_cinemagroupscontinuation;
    public static int assets_activityreference_cinemagroupsglim = R.drawable.assets_activityreference_cinemagroupsglim;
    public static int assets_activityreference_cinemaorder = R.drawable.assets_activityreference_cinemaorder;
    public static int assets_activityreference_cinemaordercontinuation = R.drawable.assets_activityreference_cinemaordercontinuation;
    public static int assets_activityreference_cinemaorderglim = R.drawable.assets_activityreference_cinemaorderglim;
    public static int assets_activityreference_cinemapreview = R.drawable.assets_activityreference_cinemapreview;
    public static int assets_activityreference_cinemapreviewcontinuation = R.drawable.assets_activityreference_cinemapreviewcontinuation;
    public static int assets_activityreference_cinemapreviewglim = R.drawable.assets_activityreference_cinemapreviewglim;
    public static int assets_activityreference_cinemaqueue = R.drawable.assets_activityreference_cinemaqueue;
    public static int assets_activityreference_cinemaqueuecontinuation = R.drawable.assets_activityreference_cinemaqueuecontinuation;
    public static int assets_activityreference_cinemaretry = R.drawable.assets_activityreference_cinemaretry;
    public static int assets_activityreference_cinemaretrycontinuation = R.drawable.assets_activityreference_cinemaretrycontinuation;
    public static int assets_activityreference_cinemaretryglim = R.drawable.assets_activityreference_cinemaretryglim;
    public static int assets_activityreference_cinemaroster = R.drawable.assets_activityreference_cinemaroster;
    public static int assets_activityreference_cinemarostercontinuation = R.drawable.assets_activityreference_cinemarostercontinuation;
    public static int assets_activityreference_cinemarosterglim = R.drawable.assets_activityreference_cinemarosterglim;
    public static int assets_activityreference_cinemarule = R.drawable.assets_activityreference_cinemarule;
    public static int assets_activityreference_cinemarulecontinuation = R.drawable.assets_activityreference_cinemarulecontinuation;
    public static int assets_activityreference_cinemaruleglim = R.drawable.assets_activityreference_cinemaruleglim;
    public static int assets_activityreference_cinemaselect = R.drawable.assets_activityreference_cinemaselect;
    public static int assets_activityreference_cinemaselectcontinuation = R.drawable.assets_activityreference_cinemaselectcontinuation;
    public static int assets_activityreference_cinemaselectglim = R.drawable.assets_activityreference_cinemaselectglim;
    public static int assets_activityreference_cinemasource = R.drawable.assets_activityreference_cinemasource;
    public static int assets_activityreference_cinemasourcecontinuation = R.drawable.assets_activityreference_cinemasourcecontinuation;
    public static int assets_activityreference_cinemasourceglim = R.drawable.assets_activityreference_cinemasourceglim;
    public static int assets_activityreference_cinematransfer = R.drawable.assets_activityreference_cinematransfer;
    public static int assets_activityreference_cinematransfercontinuation = R.drawable.assets_activityreference_cinematransfercontinuation;
    public static int assets_activityreference_cinematransferglim = R.drawable.assets_activityreference_cinematransferglim;
    public static int assets_activityreference_cinemaviewer = R.drawable.assets_activityreference_cinemaviewer;
    /**
     * The contact block uses the same 18 keys as cinema, with one base entry each and no
     * continuation entries at all. Glim entries exist for nine keys (audience, draft, empty,
     * finish, groups, order, roster, rule and source), giving 18 + 9 = 27 fields.
     */
    public static int assets_activityreference_contactaudience = R.drawable.assets_activityreference_contactaudience;
    public static int assets_activityreference_contactaudienceglim = R.drawable.assets_activityreference_contactaudienceglim;
    public static int assets_activityreference_contactcarry = R.drawable.assets_activityreference_contactcarry;
    public static int assets_activityreference_contactconfig = R.drawable.assets_activityreference_contactconfig;
    public static int assets_activityreference_contactdraft = R.drawable.assets_activityreference_contactdraft;
    public static int assets_activityreference_contactdraftglim = R.drawable.assets_activityreference_contactdraftglim;
    public static int assets_activityreference_contactempty = R.drawable.assets_activityreference_contactempty;
    public static int assets_activityreference_contactemptyglim = R.drawable.assets_activityreference_contactemptyglim;
    public static int assets_activityreference_contactfinish = R.drawable.assets_activityreference_contactfinish;
    public static int assets_activityreference_contactfinishglim = R.drawable.assets_activityreference_contactfinishglim;
    public static int assets_activityreference_contactfirst = R.drawable.assets_activityreference_contactfirst;
    public static int assets_activityreference_contactgroups = R.drawable.assets_activityreference_contactgroups;
    public static int assets_activityreference_contactgroupsglim = R.drawable.assets_activityreference_contactgroupsglim;
    public static int assets_activityreference_contactorder = R.drawable.assets_activityreference_contactorder;
    public static int assets_activityreference_contactorderglim = R.drawable.assets_activityreference_contactorderglim;
    public static int assets_activityreference_contactpreview = R.drawable.assets_activityreference_contactpreview;
    public static int assets_activityreference_contactqueue = R.drawable.assets_activityreference_contactqueue;
    public static int assets_activityreference_contactretry = R.drawable.assets_activityreference_contactretry;
    public static int assets_activityreference_contactroster = R.drawable.assets_activityreference_contactroster;
    public static int assets_activityreference_contactrosterglim = R.drawable.assets_activityreference_contactrosterglim;
    public static int assets_activityreference_contactrule = R.drawable.assets_activityreference_contactrule;
    public static int assets_activityreference_contactruleglim = R.drawable.assets_activityreference_contactruleglim;
    public static int assets_activityreference_contactselect = R.drawable.assets_activityreference_contactselect;
    public static int assets_activityreference_contactsource = R.drawable.assets_activityreference_contactsource;
    public static int assets_activityreference_contactsourceglim = R.drawable.assets_activityreference_contactsourceglim;
    public static int assets_activityreference_contacttransfer = R.drawable.assets_activityreference_contacttransfer;
    public static int assets_activityreference_contactviewer = R.drawable.assets_activityreference_contactviewer;
    /**
     * Garden uses a different set of twelve keys from cinema and contact: audience, board,
     * complete, conflict and eight more, the same set that print, theatre and workshop use below.
     * It adds grain, which no other activityreference block has. Each key has one base entry, for
     * 13 fields, with no glim or continuation entries.
     */
    public static int assets_activityreference_gardenaudience = R.drawable.assets_activityreference_gardenaudience;
    public static int assets_activityreference_gardenboard = R.drawable.assets_activityreference_gardenboard;
    public static int assets_activityreference_gardencomplete = R.drawable.assets_activityreference_gardencomplete;
    public static int assets_activityreference_gardenconflict = R.drawable.assets_activityreference_gardenconflict;
    public static int assets_activityreference_gardenevents = R.drawable.assets_activityreference_gardenevents;
    public static int assets_activityreference_gardenexample = R.drawable.assets_activityreference_gardenexample;
    public static int assets_activityreference_gardenform = R.drawable.assets_activityreference_gardenform;
    public static int assets_activityreference_gardengrain = R.drawable.assets_activityreference_gardengrain;
    public static int assets_activityreference_gardenhide = R.drawable.assets_activityreference_gardenhide;
    public static int assets_activityreference_gardenmine = R.drawable.assets_activityreference_gardenmine;
    public static int assets_activityreference_gardenpeople = R.drawable.assets_activityreference_gardenpeople;
    public static int assets_activityreference_gardenrelease = R.drawable.assets_activityreference_gardenrelease;
    public static int assets_activityreference_gardenreview = R.drawable.assets_activityreference_gardenreview;
    /**
     * Print uses the same twelve keys as garden but not grain. It adds glim entries only for
     * audience and people, so 12 + 2 = 14 fields.
     */
    public static int assets_activityreference_printaudience = R.drawable.assets_activityreference_printaudience;
    public static int assets_activityreference_printaudienceglim = R.drawable.assets_activityreference_printaudienceglim;
    public static int assets_activityreference_printboard = R.drawable.assets_activityreference_printboard;
    public static int assets_activityreference_printcomplete = R.drawable.assets_activityreference_printcomplete;
    public static int assets_activityreference_printconflict = R.drawable.assets_activityreference_printconflict;
    public static int assets_activityreference_printevents = R.drawable.assets_activityreference_printevents;
    public static int assets_activityreference_printexample = R.drawable.assets_activityreference_printexample;
    public static int assets_activityreference_printform = R.drawable.assets_activityreference_printform;
    public static int assets_activityreference_printhide = R.drawable.assets_activityreference_printhide;
    public static int assets_activityreference_printmine = R.drawable.assets_activityreference_printmine;
    public static int assets_activityreference_printpeople = R.drawable.assets_activityreference_printpeople;
    public static int assets_activityreference_printpeopleglim = R.drawable.assets_activityreference_printpeopleglim;
    public static int assets_activityreference_printrelease = R.drawable.assets_activityreference_printrelease;
    public static int assets_activityreference_printreview = R.drawable.assets_activityreference_printreview;
    /**
     * Route goes back to the 18-key set of cinema and contact. It has glim entries only for
     * audience, empty and source, giving 18 + 3 = 21 fields, and none has a continuation entry.
     */
    public static int assets_activityreference_routeaudience = R.drawable.assets_activityreference_routeaudience;
    public static int assets_activityreference_routeaudienceglim = R.drawable.assets_activityreference_routeaudienceglim;
    public static int assets_activityreference_routecarry = R.drawable.assets_activityreference_routecarry;
    public static int assets_activityreference_routeconfig = R.drawable.assets_activityreference_routeconfig;
    public static int assets_activityreference_routedraft = R.drawable.assets_activityreference_routedraft;
    public static int assets_activityreference_routeempty = R.drawable.assets_activityreference_routeempty;
    public static int assets_activityreference_routeemptyglim = R.drawable.assets_activityreference_routeemptyglim;
    public static int assets_activityreference_routefinish = R.drawable.assets_activityreference_routefinish;
    public static int assets_activityreference_routefirst = R.drawable.assets_activityreference_routefirst;
    public static int assets_activityreference_routegroups = R.drawable.assets_activityreference_routegroups;
    public static int assets_activityreference_routeorder = R.drawable.assets_activityreference_routeorder;
    public static int assets_activityreference_routepreview = R.drawable.assets_activityreference_routepreview;
    public static int assets_activityreference_routequeue = R.drawable.assets_activityreference_routequeue;
    public static int assets_activityreference_routeretry = R.drawable.assets_activityreference_routeretry;
    public static int assets_activityreference_routeroster = R.drawable.assets_activityreference_routeroster;
    public static int assets_activityreference_routerule = R.drawable.assets_activityreference_routerule;
    public static int assets_activityreference_routeselect = R.drawable.assets_activityreference_routeselect;
    public static int assets_activityreference_routesource = R.drawable.assets_activityreference_routesource;
    public static int assets_activityreference_routesourceglim = R.drawable.assets_activityreference_routesourceglim;
    public static int assets_activityreference_routetransfer = R.drawable.assets_activityreference_routetransfer;
    public static int assets_activityreference_routeviewer = R.drawable.assets_activityreference_routeviewer;
    /**
     * Stage is the fullest block. Each of the 17 keys from audience to transfer has base,
     * continuation and glim entries. Viewer has base and glim entries but no continuation, so
     * there are 17 × 3 + 2 = 53 fields.
     */
    public static int assets_activityreference_stageaudience = R.drawable.assets_activityreference_stageaudience;
    public static int assets_activityreference_stageaudiencecontinuation = R.drawable.assets_activityreference_stageaudiencecontinuation;
    public static int assets_activityreference_stageaudienceglim = R.drawable.assets_activityreference_stageaudienceglim;
    public static int assets_activityreference_stagecarry = R.drawable.assets_activityreference_stagecarry;
    public static int assets_activityreference_stagecarrycontinuation = R.drawable.assets_activityreference_stagecarrycontinuation;
    public static int assets_activityreference_stagecarryglim = R.drawable.assets_activityreference_stagecarryglim;
    public static int assets_activityreference_stageconfig = R.drawable.assets_activityreference_stageconfig;
    public static int assets_activityreference_stageconfigcontinuation = R.drawable.assets_activityreference_stageconfigcontinuation;
    public static int assets_activityreference_stageconfigglim = R.drawable.assets_activityreference_stageconfigglim;
    public static int assets_activityreference_stagedraft = R.drawable.assets_activityreference_stagedraft;
    public static int assets_activityreference_stagedraftcontinuation = R.drawable.assets_activityreference_stagedraftcontinuation;
    public static int assets_activityreference_stagedraftglim = R.drawable.assets_activityreference_stagedraftglim;
    public static int assets_activityreference_stageempty = R.drawable.assets_activityreference_stageempty;
    public static int assets_activityreference_stageemptycontinuation = R.drawable.assets_activityreference_stageemptycontinuation;
    public static int assets_activityreference_stageemptyglim = R.drawable.assets_activityreference_stageemptyglim;
    public static int assets_activityreference_stagefinish = R.drawable.assets_activityreference_stagefinish;
    public static int assets_activityreference_stagefinishcontinuation = R.drawable.assets_activityreference_stagefinishcontinuation;
    public static int assets_activityreference_stagefinishglim = R.drawable.assets_activityreference_stagefinishglim;
    public static int assets_activityreference_stagefirst = R.drawable.assets_activityreference_stagefirst;
    public static int assets_activityreference_stagefirstcontinuation = R.drawable.assets_activityreference_stagefirstcontinuation;
    public static int assets_activityreference_stagefirstglim = R.drawable.assets_activityreference_stagefirstglim;
    public static int assets_activityreference_stagegroups = R.drawable.assets_activityreference_stagegroups;
    public static int assets_activityreference_stagegroupscontinuation = R.drawable.assets_activityreference_stagegroupscontinuation;
    public static int assets_activityreference_stagegroupsglim = R.drawable.assets_activityreference_stagegroupsglim;
    public static int assets_activityreference_stageorder = R.drawable.assets_activityreference_stageorder;
    public static int assets_activityreference_stageordercontinuation = R.drawable.assets_activityreference_stageordercontinuation;
    public static int assets_activityreference_stageorderglim = R.drawable.assets_activityreference_stageorderglim;
    public static int assets_activityreference_stagepreview = R.drawable.assets_activityreference_stagepreview;
    public static int assets_activityreference_stagepreviewcontinuation = R.drawable.assets_activityreference_stagepreviewcontinuation;
    public static int assets_activityreference_stagepreviewglim = R.drawable.assets_activityreference_stagepreviewglim;
    public static int assets_activityreference_stagequeue = R.drawable.assets_activityreference_stagequeue;
    public static int assets_activityreference_stagequeuecontinuation = R.drawable.assets_activityreference_stagequeuecontinuation;
    public static int assets_activityreference_stagequeueglim = R.drawable.assets_activityreference_stagequeueglim;
    public static int assets_activityreference_stageretry = R.drawable.assets_activityreference_stageretry;
    public static int assets_activityreference_stageretrycontinuation = R.drawable.assets_activityreference_stageretrycontinuation;
    public static int assets_activityreference_stageretryglim = R.drawable.assets_activityreference_stageretryglim;
    public static int assets_activityreference_stageroster = R.drawable.assets_activityreference_stageroster;
    public static int assets_activityreference_stagerostercontinuation = R.drawable.assets_activityreference_stagerostercontinuation;
    public static int assets_activityreference_stagerosterglim = R.drawable.assets_activityreference_stagerosterglim;
    public static int assets_activityreference_stagerule = R.drawable.assets_activityreference_stagerule;
    public static int assets_activityreference_stagerulecontinuation = R.drawable.assets_activityreference_stagerulecontinuation;
    public static int assets_activityreference_stageruleglim = R.drawable.assets_activityreference_stageruleglim;
    public static int assets_activityreference_stageselect = R.drawable.assets_activityreference_stageselect;
    public static int assets_activityreference_stageselectcontinuation = R.drawable.assets_activityreference_stageselectcontinuation;
    public static int assets_activityreference_stageselectglim = R.drawable.assets_activityreference_stageselectglim;
    public static int assets_activityreference_stagesource = R.drawable.assets_activityreference_stagesource;
    public static int assets_activityreference_stagesourcecontinuation = R.drawable.assets_activityreference_stagesourcecontinuation;
    public static int assets_activityreference_stagesourceglim = R.drawable.assets_activityreference_stagesourceglim;
    public static int assets_activityreference_stagetransfer = R.drawable.assets_activityreference_stagetransfer;
    public static int assets_activityreference_stagetransfercontinuation = R.drawable.assets_activityreference_stagetransfercontinuation;
    public static int assets_activityreference_stagetransferglim = R.drawable.assets_activityreference_stagetransferglim;
    public static int assets_activityreference_stageviewer = R.drawable.assets_activityreference_stageviewer;
    public static int assets_activityreference_stageviewerglim = R.drawable.assets_activityreference_stageviewerglim;
    /**
     * Theatre uses the twelve-key set shared with garden and print. Every key has exactly one glim
     * entry beside its base entry, giving 12 × 2 = 24 fields, none with a continuation entry.
     */
    public static int assets_activityreference_theatreaudience = R.drawable.assets_activityreference_theatreaudience;
    public static int assets_activityreference_theatreaudienceglim = R.drawable.assets_activityreference_theatreaudienceglim;
    public static int assets_activityreference_theatreboard = R.drawable.assets_activityreference_theatreboard;
    public static int assets_activityreference_theatreboardglim = R.drawable.assets_activityreference_theatreboardglim;
    public static int assets_activityreference_theatrecomplete = R.drawable.assets_activityreference_theatrecomplete;
    public static int assets_activityreference_theatrecompleteglim = R.drawable.assets_activityreference_theatrecompleteglim;
    public static int assets_activityreference_theatreconflict = R.drawable.assets_activityreference_theatreconflict;
    public static int assets_activityreference_theatreconflictglim = R.drawable.assets_activityreference_theatreconflictglim;
    public static int assets_activityreference_theatreevents = R.drawable.assets_activityreference_theatreevents;
    public static int assets_activityreference_theatreeventsglim = R.drawable.assets_activityreference_theatreeventsglim;
    public static int assets_activityreference_theatreexample = R.drawable.assets_activityreference_theatreexample;
    public static int assets_activityreference_theatreexampleglim = R.drawable.assets_activityreference_theatreexampleglim;
    public static int assets_activityreference_theatreform = R.drawable.assets_activityreference_theatreform;
    public static int assets_activityreference_theatreformglim = R.drawable.assets_activityreference_theatreformglim;
    public static int assets_activityreference_theatrehide = R.drawable.assets_activityreference_theatrehide;
    public static int assets_activityreference_theatrehideglim = R.drawable.assets_activityreference_theatrehideglim;
    public static int assets_activityreference_theatremine = R.drawable.assets_activityreference_theatremine;
    public static int assets_activityreference_theatremineglim = R.drawable.assets_activityreference_theatremineglim;
    public static int assets_activityreference_theatrepeople = R.drawable.assets_activityreference_theatrepeople;
    public static int assets_activityreference_theatrepeopleglim = R.drawable.assets_activityreference_theatrepeopleglim;
    public static int assets_activityreference_theatrerelease = R.drawable.assets_activityreference_theatrerelease;
    public static int assets_activityreference_theatrereleaseglim = R.drawable.assets_activityreference_theatrereleaseglim;
    public static int assets_activityreference_theatrereview = R.drawable.assets_activityreference_theatrereview;
    public static int assets_activityreference_theatrereviewglim = R.drawable.assets_activityreference_theatrereviewglim;
    /**
     * Workshop has the same twelve keys with base entries only, 12 fields. No workshop glim or
     * continuation field exists, so those combinations cannot be reached through this class.
     */
    public static int assets_activityreference_workshopaudience = R.drawable.assets_activityreference_workshopaudience;
    public static int assets_activityreference_workshopboard = R.drawable.assets_activityreference_workshopboard;
    public static int assets_activityreference_workshopcomplete = R.drawable.assets_activityreference_workshopcomplete;
    public static int assets_activityreference_workshopconflict = R.drawable.assets_activityreference_workshopconflict;
    public static int assets_activityreference_workshopevents = R.drawable.assets_activityreference_workshopevents;
    public static int assets_activityreference_workshopexample = R.drawable.assets_activityreference_workshopexample;
    public static int assets_activityreference_workshopform = R.drawable.assets_activityreference_workshopform;
    public static int assets_activityreference_workshophide = R.drawable.assets_activityreference_workshophide;
    public static int assets_activityreference_workshopmine = R.drawable.assets_activityreference_workshopmine;
    public static int assets_activityreference_workshoppeople = R.drawable.assets_activityreference_workshoppeople;
    public static int assets_activityreference_workshoprelease = R.drawable.assets_activityreference_workshoprelease;
    public static int assets_activityreference_workshopreview = R.drawable.assets_activityreference_workshopreview;
    /**
     * The challengereference run mixes plain theme entries with objects_ and surfaces_ sub-runs.
     * Cinema has seven plain entries and contact five. Because names are sorted as whole strings,
     * the objects_ run sits between the contact and route plain entries, and the surfaces_ run
     * comes after stage. As a result, one theme's entries are not kept together.
     */
    public static int assets_challengereference_cinemabutton = R.drawable.assets_challengereference_cinemabutton;
    public static int assets_challengereference_cinemahero = R.drawable.assets_challengereference_cinemahero;
    public static int assets_challengereference_cinemaornament = R.drawable.assets_challengereference_cinemaornament;
    public static int assets_challengereference_cinemaplaque = R.drawable.assets_challengereference_cinemaplaque;
    public static int assets_challengereference_cinemaretry = R.drawable.assets_challengereference_cinemaretry;
    public static int assets_challengereference_cinemaroster = R.drawable.assets_challengereference_cinemaroster;
    public static int assets_challengereference_cinemasample = R.drawable.assets_challengereference_cinemasample;
    public static int assets_challengereference_contactbackground = R.drawable.assets_challengereference_contactbackground;
    public static int assets_challengereference_contactbutton = R.drawable.assets_challengereference_contactbutton;
    public static int assets_challengereference_contacthero = R.drawable.assets_challengereference_contacthero;
    public static int assets_challengereference_contactroster = R.drawable.assets_challengereference_contactroster;
    public static int assets_challengereference_contactsample = R.drawable.assets_challengereference_contactsample;
    /**
     * The objects_ entries are 19 fields split unevenly by theme: six for cinema, six for contact,
     * two for route and five for stage. Only retry, people and slate appear under two themes each;
     * every other object name belongs to a single theme.
     */
    public static int assets_challengereference_objects_cinemacarryslate = R.drawable.assets_challengereference_objects_cinemacarryslate;
    public static int assets_challengereference_objects_cinemadraft = R.drawable.assets_challengereference_objects_cinemadraft;
    public static int assets_challengereference_objects_cinemafinish = R.drawable.assets_challengereference_objects_cinemafinish;
    public static int assets_challengereference_objects_cinemaretry = R.drawable.assets_challengereference_objects_cinemaretry;
    public static int assets_challengereference_objects_cinemaroster = R.drawable.assets_challengereference_objects_cinemaroster;
    public static int assets_challengereference_objects_cinemaslate = R.drawable.assets_challengereference_objects_cinemaslate;
    public static int assets_challengereference_objects_contactconfig = R.drawable.assets_challengereference_objects_contactconfig;
    public static int assets_challengereference_objects_contactempty = R.drawable.assets_challengereference_objects_contactempty;
    public static int assets_challengereference_objects_contactfilm = R.drawable.assets_challengereference_objects_contactfilm;
    public static int assets_challengereference_objects_contactpair = R.drawable.assets_challengereference_objects_contactpair;
    public static int assets_challengereference_objects_contactpeople = R.drawable.assets_challengereference_objects_contactpeople;
    public static int assets_challengereference_objects_contactretry = R.drawable.assets_challengereference_objects_contactretry;
    public static int assets_challengereference_objects_routebus = R.drawable.assets_challengereference_objects_routebus;
    public static int assets_challengereference_objects_routeflag = R.drawable.assets_challengereference_objects_routeflag;
    public static int assets_challengereference_objects_stagealert = R.drawable.assets_challengereference_objects_stagealert;
    public static int assets_challengereference_objects_stagecloud = R.drawable.assets_challengereference_objects_stagecloud;
    public static int assets_challengereference_objects_stagepage = R.drawable.assets_challengereference_objects_stagepage;
    public static int assets_challengereference_objects_stagepeople = R.drawable.assets_challengereference_objects_stagepeople;
    public static int assets_challengereference_objects_stageslate = R.drawable.assets_challengereference_objects_stageslate;
    /**
     * The route plain entries are 19 fields: eight single names from background to station, plus
     * eleven heading entries. Route is the only theme in this run with heading or station entries.
     */
    public static int assets_challengereference_routebackground = R.drawable.assets_challengereference_routebackground;
    public static int assets_challengereference_routebutton = R.drawable.assets_challengereference_routebutton;
    /**
     * The heading entries cover 11 of the 18 keys used by the cinema, contact and route
     * activityreference blocks. Carry, first, order, preview, queue, select and viewer have no
     * heading field here.
     */
    public static int assets_challengereference_routeheadingaudience = R.drawable.assets_challengereference_routeheadingaudience;
    public static int assets_challengereference_routeheadingconfig = R.drawable.assets_challengereference_routeheadingconfig;
    public static int assets_challengereference_routeheadingdraft = R.drawable.assets_challengereference_routeheadingdraft;
    public static int assets_challengereference_routeheadingempty = R.drawable.assets_challengereference_routeheadingempty;
    public static int assets_challengereference_routeheadingfinish = R.drawable.assets_challengereference_routeheadingfinish;
    public static int assets_challengereference_routeheadinggroups = R.drawable.assets_challengereference_routeheadinggroups;
    public static int assets_challengereference_routeheadingretry = R.drawable.assets_challengereference_routeheadingretry;
    public static int assets_challengereference_routeheadingroster = R.drawable.assets_challengereference_routeheadingroster;
    public static int assets_challengereference_routeheadingrule = R.drawable.assets_challengereference_routeheadingrule;
    public static int assets_challengereference_routeheadingsource = R.drawable.assets_challengereference_routeheadingsource;
    public static int assets_challengereference_routeheadingtransfer = R.drawable.assets_challengereference_routeheadingtransfer;
    public static int assets_challengereference_routehero = R.drawable.assets_challengereference_routehero;
    public static int assets_challengereference_routeornament = R.drawable.assets_challengereference_routeornament;
    public static int assets_challengereference_routeplaque = R.drawable.assets_challengereference_routeplaque;
    public static int assets_challengereference_routeroster = R.drawable.assets_challengereference_routeroster;
    public static int assets_challengereference_routesample = R.drawable.assets_challengereference_routesample;
    public static int assets_challengereference_routestation = R.drawable.assets_challengereference_routestation;
    /**
     * Stage has six plain entries. Button, hero, roster and sample are the only plain names
     * present under all four themes. Plaque is missing for contact, and empty appears only here.
     */
    public static int assets_challengereference_stagebutton = R.drawable.assets_challengereference_stagebutton;
    public static int assets_challengereference_stageempty = R.drawable.assets_challengereference_stageempty;
    public static int assets_challengereference_stagehero = R.drawable.assets_challengereference_stagehero;
    public static int assets_challengereference_stageplaque = R.drawable.assets_challengereference_stageplaque;
    public static int assets_challengereference_stageroster = R.drawable.assets_challengereference_stageroster;
    public static int assets_challengereference_stagesample = R.drawable.assets_challengereference_stagesample;
    /**
     * The surfaces_ entries are 84 fields in four theme runs: cinema 22, contact 19, route 21 and
     * stage 22. Each run holds the same ten config entries plus the same nine others: notice,
     * paper, paperselected, photoedge, primary, retry, row, secondary and selected. Beyond those,
     * cinema adds backdrop, sheet and tape; contact adds nothing; route adds summary and tape;
     * stage adds backdrop, marquee and tape.
     */
    public static int assets_challengereference_surfaces_cinemabackdrop = R.drawable.assets_challengereference_surfaces_cinemabackdrop;
    /**
     * The ten config entries per theme are choiceno and choiceyes, then file, free, members and
     * ordered, each followed by an icon twin. In sorted order every twin falls right after its
     * base name, so the pairs stay next to each other.
     */
    public static int assets_challengereference_surfaces_cinemaconfigchoiceno = R.drawable.assets_challengereference_surfaces_cinemaconfigchoiceno;
    public static int assets_challengereference_surfaces_cinemaconfigchoiceyes = R.drawable.assets_challengereference_surfaces_cinemaconfigchoiceyes;
    public static int assets_challengereference_surfaces_cinemaconfigfile = R.drawable.assets_challengereference_surfaces_cinemaconfigfile;
    public static int assets_challengereference_surfaces_cinemaconfigfileicon = R.drawable.assets_challengereference_surfaces_cinemaconfigfileicon;
    public static int assets_challengereference_surfaces_cinemaconfigfree = R.drawable.assets_challengereference_surfaces_cinemaconfigfree;
    public static int assets_challengereference_surfaces_cinemaconfigfreeicon = R.drawable.assets_challengereference_surfaces_cinemaconfigfreeicon;
    public static int assets_challengereference_surfaces_cinemaconfigmembers = R.drawable.assets_challengereference_surfaces_cinemaconfigmembers;
    public static int assets_challengereference_surfaces_cinemaconfigmembersicon = R.drawable.assets_challengereference_surfaces_cinemaconfigmembersicon;
    public static int assets_challengereference_surfaces_cinemaconfigordered = R.drawable.assets_challengereference_surfaces_cinemaconfigordered;
    public static int assets_challengereference_surfaces_cinemaconfigorderedicon = R.drawable.assets_challengereference_surfaces_cinemaconfigorderedicon;
    public static int assets_challengereference_surfaces_cinemanotice = R.drawable.assets_challengereference_surfaces_cinemanotice;
    public static int assets_challengereference_surfaces_cinemapaper = R.drawable.assets_challengereference_surfaces_cinemapaper;
    public static int assets_challengereference_surfaces_cinemapaperselected = R.drawable.assets_challengereference_surfaces_cinemapaperselected;
    public static int assets_challengereference_surfaces_cinemaphotoedge = R.drawable.assets_challengereference_surfaces_cinemaphotoedge;
    public static int assets_challengereference_surfaces_cinemaprimary = R.drawable.assets_challengereference_surfaces_cinemaprimary;
    public static int assets_challengereference_surfaces_cinemaretry = R.drawable.assets_challengereference_surfaces_cinemaretry;
    public static int assets_challengereference_surfaces_cinemarow = R.drawable.assets_challengereference_surfaces_cinemarow;
    public static int assets_challengereference_surfaces_cinemasecondary = R.drawable.assets_challengereference_surfaces_cinemasecondary;
    public static int assets_challengereference_surfaces_cinemaselected = R.drawable.assets_challengereference_surfaces_cinemaselected;
    public static int assets_challengereference_surfaces_cinemasheet = R.drawable.assets_challengereference_surfaces_cinemasheet;
    public static int assets_challengereference_surfaces_cinematape = R.drawable.assets_challengereference_surfaces_cinematape;
    public static int assets_challengereference_surfaces_contactconfigchoiceno = R.drawable.assets_challengereference_surfaces_contactconfigchoiceno;
    public static int assets_challengereference_surfaces_contactconfigchoiceyes = R.drawable.assets_challengereference_surfaces_contactconfigchoiceyes;
    public static int assets_challengereference_surfaces_contactconfigfile = R.drawable.assets_challengereference_surfaces_contactconfigfile;
    public static int assets_challengereference_surfaces_contactconfigfileicon = R.drawable.assets_challengereference_surfaces_contactconfigfileicon;
    public static int assets_challengereference_surfaces_contactconfigfree = R.drawable.assets_challengereference_surfaces_contactconfigfree;
    public static int assets_challengereference_surfaces_contactconfigfreeicon = R.drawable.assets_challengereference_surfaces_contactconfigfreeicon;
    public static int assets_challengereference_surfaces_contactconfigmembers = R.drawable.assets_challengereference_surfaces_contactconfigmembers;
    public static int assets_challengereference_surfaces_contactconfigmembersicon = R.drawable.assets_challengereference_surfaces_contactconfigmembersicon;
    public static int assets_challengereference_surfaces_contactconfigordered = R.drawable.assets_challengereference_surfaces_contactconfigordered;
    public static int assets_challengereference_surfaces_contactconfigorderedicon = R.drawable.assets_challengereference_surfaces_contactconfigorderedicon;
    public static int assets_challengereference_surfaces_contactnotice = R.drawable.assets_challengereference_surfaces_contactnotice;
    public static int assets_challengereference_surfaces_contactpaper = R.drawable.assets_challengereference_surfaces_contactpaper;
    public static int assets_challengereference_surfaces_contactpaperselected = R.drawable.assets_challengereference_surfaces_contactpaperselected;
    public static int assets_challengereference_surfaces_contactphotoedge = R.drawable.assets_challengereference_surfaces_contactphotoedge;
    public static int assets_challengereference_surfaces_contactprimary = R.drawable.assets_challengereference_surfaces_contactprimary;
    public static int assets_challengereference_surfaces_contactretry = R.drawable.assets_challengereference_surfaces_contactretry;
    public static int assets_challengereference_surfaces_contactrow = R.drawable.assets_challengereference_surfaces_contactrow;
    public static int assets_challengereference_surfaces_contactsecondary = R.drawable.assets_challengereference_surfaces_contactsecondary;
    public static int assets_challengereference_surfaces_contactselected = R.drawable.assets_challengereference_surfaces_contactselected;
    public static int assets_challengereference_surfaces_routeconfigchoiceno = R.drawable.assets_challengereference_surfaces_routeconfigchoiceno;
    public static int assets_challengereference_surfaces_routeconfigchoiceyes = R.drawable.assets_challengereference_surfaces_routeconfigchoiceyes;
    public static int assets_challengereference_surfaces_routeconfigfile = R.drawable.assets_challengereference_surfaces_routeconfigfile;
    public static int assets_challengereference_surfaces_routeconfigfileicon = R.drawable.assets_challengereference_surfaces_routeconfigfileicon;
    public static int assets_challengereference_surfaces_routeconfigfree = R.drawable.assets_challengereference_surfaces_routeconfigfree;
    public static int assets_challengereference_surfaces_routeconfigfreeicon = R.drawable.assets_challengereference_surfaces_routeconfigfreeicon;
    public static int assets_challengereference_surfaces_routeconfigmembers = R.drawable.assets_challengereference_surfaces_routeconfigmembers;
    public static int assets_challengereference_surfaces_routeconfigmembersicon = R.drawable.assets_challengereference_surfaces_routeconfigmembersicon;
    public static int assets_challengereference_surfaces_routeconfigordered = R.drawable.assets_challengereference_surfaces_routeconfigordered;
    public static int assets_challengereference_surfaces_routeconfigorderedicon = R.drawable.assets_challengereference_surfaces_routeconfigorderedicon;
    public static int assets_challengereference_surfaces_routenotice = R.drawable.assets_challengereference_surfaces_routenotice;
    public static int assets_challengereference_surfaces_routepaper = R.drawable.assets_challengereference_surfaces_routepaper;
    public static int assets_challengereference_surfaces_routepaperselected = R.drawable.assets_challengereference_surfaces_routepaperselected;
    public static int assets_challengereference_surfaces_routephotoedge = R.drawable.assets_challengereference_surfaces_routephotoedge;
    public static int assets_challengereference_surfaces_routeprimary = R.drawable.assets_challengereference_surfaces_routeprimary;
    public static int assets_challengereference_surfaces_routeretry = R.drawable.assets_challengereference_surfaces_routeretry;
    public static int assets_challengereference_surfaces_routerow = R.drawable.assets_challengereference_surfaces_routerow;
    public static int assets_challengereference_surfaces_routesecondary = R.drawable.assets_challengereference_surfaces_routesecondary;
    public static int assets_challengereference_surfaces_routeselected = R.drawable.assets_challengereference_surfaces_routeselected;
    public static int assets_challengereference_surfaces_routesummary = R.drawable.assets_challengereference_surfaces_routesummary;
    public static int assets_challengereference_surfaces_routetape = R.drawable.assets_challengereference_surfaces_routetape;
    public static int assets_challengereference_surfaces_stagebackdrop = R.drawable.assets_challengereference_surfaces_stagebackdrop;
    public static int assets_challengereference_surfaces_stageconfigchoiceno = R.drawable.assets_challengereference_surfaces_stageconfigchoiceno;
    public static int assets_challengereference_surfaces_stageconfigchoiceyes = R.drawable.assets_challengereference_surfaces_stageconfigchoiceyes;
    public static int assets_challengereference_surfaces_stageconfigfile = R.drawable.assets_challengereference_surfaces_stageconfigfile;
    public static int assets_challengereference_surfaces_stageconfigfileicon = R.drawable.assets_challengereference_surfaces_stageconfigfileicon;
    public static int assets_challengereference_surfaces_stageconfigfree = R.drawable.assets_challengereference_surfaces_stageconfigfree;
    public static int assets_challengereference_surfaces_stageconfigfreeicon = R.drawable.assets_challengereference_surfaces_stageconfigfreeicon;
    public static int assets_challengereference_surfaces_stageconfigmembers = R.drawable.assets_challengereference_surfaces_stageconfigmembers;
    public static int assets_challengereference_surfaces_stageconfigmembersicon = R.drawable.assets_challengereference_surfaces_stageconfigmembersicon;
    public static int assets_challengereference_surfaces_stageconfigordered = R.drawable.assets_challengereference_surfaces_stageconfigordered;
    public static int assets_challengereference_surfaces_stageconfigorderedicon = R.drawable.assets_challengereference_surfaces_stageconfigorderedicon;
    public static int assets_challengereference_surfaces_stagemarquee = R.drawable.assets_challengereference_surfaces_stagemarquee;
    public static int assets_challengereference_surfaces_stagenotice = R.drawable.assets_challengereference_surfaces_stagenotice;
    public static int assets_challengereference_surfaces_stagepaper = R.drawable.assets_challengereference_surfaces_stagepaper;
    public static int assets_challengereference_surfaces_stagepaperselected = R.drawable.assets_challengereference_surfaces_stagepaperselected;
    public static int assets_challengereference_surfaces_stagephotoedge = R.drawable.assets_challengereference_surfaces_stagephotoedge;
    public static int assets_challengereference_surfaces_stageprimary = R.drawable.assets_challengereference_surfaces_stageprimary;
    public static int assets_challengereference_surfaces_stageretry = R.drawable.assets_challengereference_surfaces_stageretry;
    public static int assets_challengereference_surfaces_stagerow = R.drawable.assets_challengereference_surfaces_stagerow;
    public static int assets_challengereference_surfaces_stagesecondary = R.drawable.assets_challengereference_surfaces_stagesecondary;
    public static int assets_challengereference_surfaces_stageselected = R.drawable.assets_challengereference_surfaces_stageselected;
    public static int assets_challengereference_surfaces_stagetape = R.drawable.assets_challengereference_surfaces_stagetape;
    /**
     * This name sorts after the challengereference run and before envelopereference, because chat
     * follows chal and comes before envelope.
     */
    public static int assets_chatwallpaperfamilyv2 = R.drawable.assets_chatwallpaperfamilyv2;
    /**
     * The button entries are 12 fields: one base entry for each of j1 to j4 and s1 to s4, plus
     * j1cool, s2cover, s3compose and s4compose. The same eight labels name the envelopethemes
     * entries further down, while the support run uses only s1 to s4.
     */
    public static int assets_envelopereference_buttons_j1 = R.drawable.assets_envelopereference_buttons_j1;
    public static int assets_envelopereference_buttons_j1cool = R.drawable.assets_envelopereference_buttons_j1cool;
    public static int assets_envelopereference_buttons_j2 = R.drawable.assets_envelopereference_buttons_j2;
    public static int assets_envelopereference_buttons_j3 = R.drawable.assets_envelopereference_buttons_j3;
    public static int assets_envelopereference_buttons_j4 = R.drawable.assets_envelopereference_buttons_j4;
    public static int assets_envelopereference_buttons_s1 = R.drawable.assets_envelopereference_buttons_s1;
    public static int assets_envelopereference_buttons_s2 = R.drawable.assets_envelopereference_buttons_s2;
    public static int assets_envelopereference_buttons_s2cover = R.drawable.assets_envelopereference_buttons_s2cover;
    public static int assets_envelopereference_buttons_s3 = R.drawable.assets_envelopereference_buttons_s3;
    public static int assets_envelopereference_buttons_s3compose = R.drawable.assets_envelopereference_buttons_s3compose;
    public static int assets_envelopereference_buttons_s4 = R.drawable.assets_envelopereference_buttons_s4;
    public static int assets_envelopereference_buttons_s4compose = R.drawable.assets_envelopereference_buttons_s4compose;
    /**
     * The overlay entries have no j or s label; there are ten names, each standing alone.
     */
    public static int assets_envelopereference_overlays_book = R.drawable.assets_envelopereference_overlays_book;
    public static int assets_envelopereference_overlays_cataloghero = R.drawable.assets_envelopereference_overlays_cataloghero;
    public static int assets_envelopereference_overlays_ceramics = R.drawable.assets_envelopereference_overlays_ceramics;
    public static int assets_envelopereference_overlays_cups = R.drawable.assets_envelopereference_overlays_cups;
    public static int assets_envelopereference_overlays_journey = R.drawable.assets_envelopereference_overlays_journey;
    public static int assets_envelopereference_overlays_lamp = R.drawable.assets_envelopereference_overlays_lamp;
    public static int assets_envelopereference_overlays_letter = R.drawable.assets_envelopereference_overlays_letter;
    public static int assets_envelopereference_overlays_nightpaper = R.drawable.assets_envelopereference_overlays_nightpaper;
    public static int assets_envelopereference_overlays_plumcard = R.drawable.assets_envelopereference_overlays_plumcard;
    public static int assets_envelopereference_overlays_warmbutton = R.drawable.assets_envelopereference_overlays_warmbutton;
    /**
     * The support entries are 45 fields for s1 to s4, with 12, 11, 12 and 10 entries respectively.
     * All four labels share cover, empty, mast, offline, readingfoot, readinghead, row, rowopen
     * and stock. Rowdraft exists for s1, s2 and s4 but not s3. Airmail and stamp appear only under
     * s1, composeleaves under s2 and s3, and bottomleaves and window only under s3.
     */
    public static int assets_envelopereference_support_s1airmail = R.drawable.assets_envelopereference_support_s1airmail;
    public static int assets_envelopereference_support_s1cover = R.drawable.assets_envelopereference_support_s1cover;
    public static int assets_envelopereference_support_s1empty = R.drawable.assets_envelopereference_support_s1empty;
    public static int assets_envelopereference_support_s1mast = R.drawable.assets_envelopereference_support_s1mast;
    public static int assets_envelopereference_support_s1offline = R.drawable.assets_envelopereference_support_s1offline;
    public static int assets_envelopereference_support_s1readingfoot = R.drawable.assets_envelopereference_support_s1readingfoot;
    public static int assets_envelopereference_support_s1readinghead = R.drawable.assets_envelopereference_support_s1readinghead;
    public static int assets_envelopereference_support_s1row = R.drawable.assets_envelopereference_support_s1row;
    public static int assets_envelopereference_support_s1rowdraft = R.drawable.assets_envelopereference_support_s1rowdraft;
    public static int assets_envelopereference_support_s1rowopen = R.drawable.assets_envelopereference_support_s1rowopen;
    public static int assets_envelopereference_support_s1stamp = R.drawable.assets_envelopereference_support_s1stamp;
    public static int assets_envelopereference_support_s1stock = R.drawable.assets_envelopereference_support_s1stock;
    public static int assets_envelopereference_support_s2composeleaves = R.drawable.assets_envelopereference_support_s2composeleaves;
    public static int assets_envelopereference_support_s2cover = R.drawable.assets_envelopereference_support_s2cover;
    public static int assets_envelopereference_support_s2empty = R.drawable.assets_envelopereference_support_s2empty;
    public static int assets_envelopereference_support_s2mast = R.drawable.assets_envelopereference_support_s2mast;
    public static int assets_envelopereference_support_s2offline = R.drawable.assets_envelopereference_support_s2offline;
    public static int assets_envelopereference_support_s2readingfoot = R.drawable.assets_envelopereference_support_s2readingfoot;
    public static int assets_envelopereference_support_s2readinghead = R.drawable.assets_envelopereference_support_s2readinghead;
    public static int assets_envelopereference_support_s2row = R.drawable.assets_envelopereference_support_s2row;
    public static int assets_envelopereference_support_s2rowdraft = R.drawable.assets_envelopereference_support_s2rowdraft;
    public static int assets_envelopereference_support_s2rowopen = R.drawable.assets_envelopereference_support_s2rowopen;
    public static int assets_envelopereference_support_s2stock = R.drawable.assets_envelopereference_support_s2stock;
    public static int assets_envelopereference_support_s3bottomleaves = R.drawable.assets_envelopereference_support_s3bottomleaves;
    public static int assets_envelopereference_support_s3composeleaves = R.drawable.assets_envelopereference_support_s3composeleaves;
    public static int assets_envelopereference_support_s3cover = R.drawable.assets_envelopereference_support_s3cover;
    public static int assets_envelopereference_support_s3empty = R.drawable.assets_envelopereference_support_s3empty;
    public static int assets_envelopereference_support_s3mast = R.drawable.assets_envelopereference_support_s3mast;
    public static int assets_envelopereference_support_s3offline = R.drawable.assets_envelopereference_support_s3offline;
    public static int assets_envelopereference_support_s3readingfoot = R.drawable.assets_envelopereference_support_s3readingfoot;
    public static int assets_envelopereference_support_s3readinghead = R.drawable.assets_envelopereference_support_s3readinghead;
    public static int assets_envelopereference_support_s3row = R.drawable.assets_envelopereference_support_s3row;
    public static int assets_envelopereference_support_s3rowopen = R.drawable.assets_envelopereference_support_s3rowopen;
    public static int assets_envelopereference_support_s3stock = R.drawable.assets_envelopereference_support_s3stock;
    public static int assets_envelopereference_support_s3window = R.drawable.assets_envelopereference_support_s3window;
    public static int assets_envelopereference_support_s4cover = R.drawable.assets_envelopereference_support_s4cover;
    public static int assets_envelopereference_support_s4empty = R.drawable.assets_envelopereference_support_s4empty;
    public static int assets_envelopereference_support_s4mast = R.drawable.assets_envelopereference_support_s4mast;
    public static int assets_envelopereference_support_s4offline = R.drawable.assets_envelopereference_support_s4offline;
    public static int assets_envelopereference_support_s4readingfoot = R.drawable.assets_envelopereference_support_s4readingfoot;
    public static int assets_envelopereference_support_s4readinghead = R.drawable.assets_envelopereference_support_s4readinghead;
    public static int assets_envelopereference_support_s4row = R.drawable.assets_envelopereference_support_s4row;
    public static int assets_envelopereference_support_s4rowdraft = R.drawable.assets_envelopereference_support_s4rowdraft;
    public static int assets_envelopereference_support_s4rowopen = R.drawable.assets_envelopereference_support_s4rowopen;
    public static int assets_envelopereference_support_s4stock = R.drawable.assets_envelopereference_support_s4stock;
    /**
     * The together_ entries are 28 fields in four themes: darkroom 7, lamps 7, shores 6 and
     * theatre 8. Each theme has a cover entry. Room and paper exist for darkroom, lamps and shores
     * but not theatre. Seal is shared by shores and theatre, and silk by darkroom and theatre.
     */
    public static int assets_envelopereference_together_darkroomcover = R.drawable.assets_envelopereference_together_darkroomcover;
    public static int assets_envelopereference_together_darkroomfilm = R.drawable.assets_envelopereference_together_darkroomfilm;
    public static int assets_envelopereference_together_darkroompaper = R.drawable.assets_envelopereference_together_darkroompaper;
    public static int assets_envelopereference_together_darkroomroom = R.drawable.assets_envelopereference_together_darkroomroom;
    public static int assets_envelopereference_together_darkroomsilk = R.drawable.assets_envelopereference_together_darkroomsilk;
    public static int assets_envelopereference_together_darkroomstrip = R.drawable.assets_envelopereference_together_darkroomstrip;
    public static int assets_envelopereference_together_darkroomwordmark = R.drawable.assets_envelopereference_together_darkroomwordmark;
    public static int assets_envelopereference_together_lampscover = R.drawable.assets_envelopereference_together_lampscover;
    public static int assets_envelopereference_together_lampsguest = R.drawable.assets_envelopereference_together_lampsguest;
    public static int assets_envelopereference_together_lampsmark = R.drawable.assets_envelopereference_together_lampsmark;
    public static int assets_envelopereference_together_lampsnight = R.drawable.assets_envelopereference_together_lampsnight;
    public static int assets_envelopereference_together_lampsowner = R.drawable.assets_envelopereference_together_lampsowner;
    public static int assets_envelopereference_together_lampspaper = R.drawable.assets_envelopereference_together_lampspaper;
    public static int assets_envelopereference_together_lampsroom = R.drawable.assets_envelopereference_together_lampsroom;
    public static int assets_envelopereference_together_shorescover = R.drawable.assets_envelopereference_together_shorescover;
    public static int assets_envelopereference_together_shorespaper = R.drawable.assets_envelopereference_together_shorespaper;
    public static int assets_envelopereference_together_shoresroom = R.drawable.assets_envelopereference_together_shoresroom;
    public static int assets_envelopereference_together_shoresseal = R.drawable.assets_envelopereference_together_shoresseal;
    public static int assets_envelopereference_together_shorestrim = R.drawable.assets_envelopereference_together_shorestrim;
    public static int assets_envelopereference_together_shoreswave = R.drawable.assets_envelopereference_together_shoreswave;
    public static int assets_envelopereference_together_theatrecover = R.drawable.assets_envelopereference_together_theatrecover;
    public static int assets_envelopereference_together_theatrecurtains = R.drawable.assets_envelopereference_together_theatrecurtains;
    public static int assets_envelopereference_together_theatreseal = R.drawable.assets_envelopereference_together_theatreseal;
    public static int assets_envelopereference_together_theatreseats = R.drawable.assets_envelopereference_together_theatreseats;
    public static int assets_envelopereference_together_theatresilk = R.drawable.assets_envelopereference_together_theatresilk;
    public static int assets_envelopereference_together_theatrestock = R.drawable.assets_envelopereference_together_theatrestock;
    public static int assets_envelopereference_together_theatreticket = R.drawable.assets_envelopereference_together_theatreticket;
    public static int assets_envelopereference_together_theatrewings = R.drawable.assets_envelopereference_together_theatrewings;
    /**
     * There are eight fields, one per label, j1 to j4 and then s1 to s4. They match the eight base
     * button entries one for one.
     */
    public static int assets_envelopethemes_j1 = R.drawable.assets_envelopethemes_j1;
    public static int assets_envelopethemes_j2 = R.drawable.assets_envelopethemes_j2;
    public static int assets_envelopethemes_j3 = R.drawable.assets_envelopethemes_j3;
    public static int assets_envelopethemes_j4 = R.drawable.assets_envelopethemes_j4;
    public static int assets_envelopethemes_s1 = R.drawable.assets_envelopethemes_s1;
    public static int assets_envelopethemes_s2 = R.drawable.assets_envelopethemes_s2;
    public static int assets_envelopethemes_s3 = R.drawable.assets_envelopethemes_s3;
    public static int assets_envelopethemes_s4 = R.drawable.assets_envelopethemes_s4;
    /**
     * The photopointreference entries are 56 fields over four themes: field 18, lightbox 12,
     * tracing 15 and workshop 11. Accent, detail, header, paper and sample exist for all four.
     * Navigation, precisionrim and unavailable exist for every theme except workshop.
     */
    public static int assets_photopointreference_fieldaccent = R.drawable.assets_photopointreference_fieldaccent;
    public static int assets_photopointreference_fielddecoration = R.drawable.assets_photopointreference_fielddecoration;
    public static int assets_photopointreference_fielddetail = R.drawable.assets_photopointreference_fielddetail;
    public static int assets_photopointreference_fieldedge = R.drawable.assets_photopointreference_fieldedge;
    public static int assets_photopointreference_fieldforwardgrass = R.drawable.assets_photopointreference_fieldforwardgrass;
    public static int assets_photopointreference_fieldheader = R.drawable.assets_photopointreference_fieldheader;
    public static int assets_photopointreference_fieldlobbylabel = R.drawable.assets_photopointreference_fieldlobbylabel;
    public static int assets_photopointreference_fieldlobbysprig = R.drawable.assets_photopointreference_fieldlobbysprig;
    public static int assets_photopointreference_fieldnavigation = R.drawable.assets_photopointreference_fieldnavigation;
    public static int assets_photopointreference_fieldoutcomebackdrop = R.drawable.assets_photopointreference_fieldoutcomebackdrop;
    public static int assets_photopointreference_fieldpagegrass = R.drawable.assets_photopointreference_fieldpagegrass;
    public static int assets_photopointreference_fieldpaper = R.drawable.assets_photopointreference_fieldpaper;
    public static int assets_photopointreference_fieldprecisionrim = R.drawable.assets_photopointreference_fieldprecisionrim;
    public static int assets_photopointreference_fieldsample = R.drawable.assets_photopointreference_fieldsample;
    public static int assets_photopointreference_fieldsourcerow = R.drawable.assets_photopointreference_fieldsourcerow;
    public static int assets_photopointreference_fieldstalks = R.drawable.assets_photopointreference_fieldstalks;
    public static int assets_photopointreference_fieldstationery = R.drawable.assets_photopointreference_fieldstationery;
    public static int assets_photopointreference_fieldunavailable = R.drawable.assets_photopointreference_fieldunavailable;
    public static int assets_photopointreference_lightboxaccent = R.drawable.assets_photopointreference_lightboxaccent;
    public static int assets_photopointreference_lightboxdetail = R.drawable.assets_photopointreference_lightboxdetail;
    public static int assets_photopointreference_lightboxfilm = R.drawable.assets_photopointreference_lightboxfilm;
    public static int assets_photopointreference_lightboxheader = R.drawable.assets_photopointreference_lightboxheader;
    public static int assets_photopointreference_lightboxlens = R.drawable.assets_photopointreference_lightboxlens;
    public static int assets_photopointreference_lightboxnavigation = R.drawable.assets_photopointreference_lightboxnavigation;
    public static int assets_photopointreference_lightboxoutcomeheader = R.drawable.assets_photopointreference_lightboxoutcomeheader;
    public static int assets_photopointreference_lightboxoutcomepanel = R.drawable.assets_photopointreference_lightboxoutcomepanel;
    public static int assets_photopointreference_lightboxpaper = R.drawable.assets_photopointreference_lightboxpaper;
    public static int assets_photopointreference_lightboxprecisionrim = R.drawable.assets_photopointreference_lightboxprecisionrim;
    public static int assets_photopointreference_lightboxsample = R.drawable.assets_photopointreference_lightboxsample;
    public static int assets_photopointreference_lightboxunavailable = R.drawable.assets_photopointreference_lightboxunavailable;
    public static int assets_photopointreference_tracingaccent = R.drawable.assets_photopointreference_tracingaccent;
    public static int assets_photopointreference_tracingdecoration = R.drawable.assets_photopointreference_tracingdecoration;
    public static int assets_photopointreference_tracingdetail = R.drawable.assets_photopointreference_tracingdetail;
    public static int assets_photopointreference_tracingfolder = R.drawable.assets_photopointreference_tracingfolder;
    public static int assets_photopointreference_tracingheader = R.drawable.assets_photopointreference_tracingheader;
    public static int assets_photopointreference_tracinglobbyheading = R.drawable.assets_photopointreference_tracinglobbyheading;
    public static int assets_photopointreference_tracingnavigation = R.drawable.assets_photopointreference_tracingnavigation;
    public static int assets_photopointreference_tracingoutcomebackdrop = R.drawable.assets_photopointreference_tracingoutcomebackdrop;
    public static int assets_photopointreference_tracingpaper = R.drawable.assets_photopointreference_tracingpaper;
    public static int assets_photopointreference_tracingprecisionrim = R.drawable.assets_photopointreference_tracingprecisionrim;
    public static int assets_photopointreference_tracingsample = R.drawable.assets_photopointreference_tracingsample;
    public static int assets_photopointreference_tracingselectedrow = R.drawable.assets_photopointreference_tracingselectedrow;
    public static int assets_photopointreference_tracingsourcerow = R.drawable.assets_photopointreference_tracingsourcerow;
    public static int assets_photopointreference_tracingstationery = R.drawable.assets_photopointreference_tracingstationery;
    public static int assets_photopointreference_tracingunavailable = R.drawable.assets_photopointreference_tracingunavailable;
    public static int assets_photopointreference_workshopaccent = R.drawable.assets_photopointreference_workshopaccent;
    public static int assets_photopointreference_workshopdecoration = R.drawable.assets_photopointreference_workshopdecoration;
    public static int assets_photopointreference_workshopdetail = R.drawable.assets_photopointreference_workshopdetail;
    public static int assets_photopointreference_workshopforwarddesk = R.drawable.assets_photopointreference_workshopforwarddesk;
    public static int assets_photopointreference_workshopheader = R.drawable.assets_photopointreference_workshopheader;
    public static int assets_photopointreference_workshoplobbytag = R.drawable.assets_photopointreference_workshoplobbytag;
    public static int assets_photopointreference_workshoplobbytools = R.drawable.assets_photopointreference_workshoplobbytools;
    public static int assets_photopointreference_workshopoutcomebackdrop = R.drawable.assets_photopointreference_workshopoutcomebackdrop;
    public static int assets_photopointreference_workshoppaper = R.drawable.assets_photopointreference_workshoppaper;
    public static int assets_photopointreference_workshopruler = R.drawable.assets_photopointreference_workshopruler;
    public static int assets_photopointreference_workshopsample = R.drawable.assets_photopointreference_workshopsample;
    /**
     * The rolesreference entries are 79 fields: garden 16, print 21, theatre 19 and workshop 23.
     * Eleven names occur under every theme: basket, blanket, detail, edge, hero, panel, paper,
     * plant, sample, success and tools. Group1 to group3 appear only for garden and workshop, and
     * scene appears for every theme except workshop.
     */
    public static int assets_rolesreference_gardenbasket = R.drawable.assets_rolesreference_gardenbasket;
    public static int assets_rolesreference_gardenblanket = R.drawable.assets_rolesreference_gardenblanket;
    public static int assets_rolesreference_gardenboard = R.drawable.assets_rolesreference_gardenboard;
    public static int assets_rolesreference_gardendetail = R.drawable.assets_rolesreference_gardendetail;
    public static int assets_rolesreference_gardenedge = R.drawable.assets_rolesreference_gardenedge;
    public static int assets_rolesreference_gardengroup1 = R.drawable.assets_rolesreference_gardengroup1;
    public static int assets_rolesreference_gardengroup2 = R.drawable.assets_rolesreference_gardengroup2;
    public static int assets_rolesreference_gardengroup3 = R.drawable.assets_rolesreference_gardengroup3;
    public static int assets_rolesreference_gardenhero = R.drawable.assets_rolesreference_gardenhero;
    public static int assets_rolesreference_gardenpanel = R.drawable.assets_rolesreference_gardenpanel;
    public static int assets_rolesreference_gardenpaper = R.drawable.assets_rolesreference_gardenpaper;
    public static int assets_rolesreference_gardenplant = R.drawable.assets_rolesreference_gardenplant;
    public static int assets_rolesreference_gardensample = R.drawable.assets_rolesreference_gardensample;
    public static int assets_rolesreference_gardenscene = R.drawable.assets_rolesreference_gardenscene;
    public static int assets_rolesreference_gardensuccess = R.drawable.assets_rolesreference_gardensuccess;
    public static int assets_rolesreference_gardentools = R.drawable.assets_rolesreference_gardentools;
    public static int assets_rolesreference_printbasket = R.drawable.assets_rolesreference_printbasket;
    public static int assets_rolesreference_printblanket = R.drawable.assets_rolesreference_printblanket;
    public static int assets_rolesreference_printbowl = R.drawable.assets_rolesreference_printbowl;
    public static int assets_rolesreference_printbutton = R.drawable.assets_rolesreference_printbutton;
    public static int assets_rolesreference_printconflict = R.drawable.assets_rolesreference_printconflict;
    public static int assets_rolesreference_printcup = R.drawable.assets_rolesreference_printcup;
    public static int assets_rolesreference_printdetail = R.drawable.assets_rolesreference_printdetail;
    public static int assets_rolesreference_printedge = R.drawable.assets_rolesreference_printedge;
    public static int assets_rolesreference_printexample = R.drawable.assets_rolesreference_printexample;
    public static int assets_rolesreference_printfruit = R.drawable.assets_rolesreference_printfruit;
    public static int assets_rolesreference_printhero = R.drawable.assets_rolesreference_printhero;
    public static int assets_rolesreference_printpanel = R.drawable.assets_rolesreference_printpanel;
    public static int assets_rolesreference_printpaper = R.drawable.assets_rolesreference_printpaper;
    public static int assets_rolesreference_printpeople = R.drawable.assets_rolesreference_printpeople;
    public static int assets_rolesreference_printplant = R.drawable.assets_rolesreference_printplant;
    public static int assets_rolesreference_printrug = R.drawable.assets_rolesreference_printrug;
    public static int assets_rolesreference_printsample = R.drawable.assets_rolesreference_printsample;
    public static int assets_rolesreference_printscene = R.drawable.assets_rolesreference_printscene;
    public static int assets_rolesreference_printstool = R.drawable.assets_rolesreference_printstool;
    public static int assets_rolesreference_printsuccess = R.drawable.assets_rolesreference_printsuccess;
    public static int assets_rolesreference_printtools = R.drawable.assets_rolesreference_printtools;
    public static int assets_rolesreference_theatrebasket = R.drawable.assets_rolesreference_theatrebasket;
    public static int assets_rolesreference_theatreblanket = R.drawable.assets_rolesreference_theatreblanket;
    public static int assets_rolesreference_theatreboard = R.drawable.assets_rolesreference_theatreboard;
    public static int assets_rolesreference_theatrebutton = R.drawable.assets_rolesreference_theatrebutton;
    public static int assets_rolesreference_theatrecase = R.drawable.assets_rolesreference_theatrecase;
    public static int assets_rolesreference_theatreclip = R.drawable.assets_rolesreference_theatreclip;
    public static int assets_rolesreference_theatreconflict = R.drawable.assets_rolesreference_theatreconflict;
    public static int assets_rolesreference_theatrecurtain = R.drawable.assets_rolesreference_theatrecurtain;
    public static int assets_rolesreference_theatredetail = R.drawable.assets_rolesreference_theatredetail;
    public static int assets_rolesreference_theatreedge = R.drawable.assets_rolesreference_theatreedge;
    public static int assets_rolesreference_theatrehero = R.drawable.assets_rolesreference_theatrehero;
    public static int assets_rolesreference_theatrepanel = R.drawable.assets_rolesreference_theatrepanel;
    public static int assets_rolesreference_theatrepaper = R.drawable.assets_rolesreference_theatrepaper;
    public static int assets_rolesreference_theatreplant = R.drawable.assets_rolesreference_theatreplant;
    public static int assets_rolesreference_theatresample = R.drawable.assets_rolesreference_theatresample;
    public static int assets_rolesreference_theatrescene = R.drawable.assets_rolesreference_theatrescene;
    public static int assets_rolesreference_theatresecondary = R.drawable.assets_rolesreference_theatresecondary;
    public static int assets_rolesreference_theatresuccess = R.drawable.assets_rolesreference_theatresuccess;
    public static int assets_rolesreference_theatretools = R.drawable.assets_rolesreference_theatretools;
    public static int assets_rolesreference_workshopbasket = R.drawable.assets_rolesreference_workshopbasket;
    public static int assets_rolesreference_workshopblanket = R.drawable.assets_rolesreference_workshopblanket;
    public static int assets_rolesreference_workshopbowl = R.drawable.assets_rolesreference_workshopbowl;
    public static int assets_rolesreference_workshopbutton = R.drawable.assets_rolesreference_workshopbutton;
    public static int assets_rolesreference_workshopcup = R.drawable.assets_rolesreference_workshopcup;
    public static int assets_rolesreference_workshopdesk = R.drawable.assets_rolesreference_workshopdesk;
    public static int assets_rolesreference_workshopdetail = R.drawable.assets_rolesreference_workshopdetail;
    public static int assets_rolesreference_workshopedge = R.drawable.assets_rolesreference_workshopedge;
    public static int assets_rolesreference_workshopfruit = R.drawable.assets_rolesreference_workshopfruit;
    public static int assets_rolesreference_workshopgroup1 = R.drawable.assets_rolesreference_workshopgroup1;
    public static int assets_rolesreference_workshopgroup2 = R.drawable.assets_rolesreference_workshopgroup2;
    public static int assets_rolesreference_workshopgroup3 = R.drawable.assets_rolesreference_workshopgroup3;
    public static int assets_rolesreference_workshophero = R.drawable.assets_rolesreference_workshophero;
    public static int assets_rolesreference_workshopleaf = R.drawable.assets_rolesreference_workshopleaf;
    public static int assets_rolesreference_workshoppanel = R.drawable.assets_rolesreference_workshoppanel;
    public static int assets_rolesreference_workshoppaper = R.drawable.assets_rolesreference_workshoppaper;
    public static int assets_rolesreference_workshopplant = R.drawable.assets_rolesreference_workshopplant;
    public static int assets_rolesreference_workshoprug = R.drawable.assets_rolesreference_workshoprug;
    public static int assets_rolesreference_workshopsample = R.drawable.assets_rolesreference_workshopsample;
    public static int assets_rolesreference_workshopsecondary = R.drawable.assets_rolesreference_workshopsecondary;
    public static int assets_rolesreference_workshopstool = R.drawable.assets_rolesreference_workshopstool;
    public static int assets_rolesreference_workshopsuccess = R.drawable.assets_rolesreference_workshopsuccess;
    public static int assets_rolesreference_workshoptools = R.drawable.assets_rolesreference_workshoptools;
    /**
     * The rolessurfaces entries are 106 fields: garden 14, print 31, theatre 27 and workshop 34.
     * Eight names recur under all four themes: chosen, confirm, cta, panel, row, search, take and
     * tile. Numbered sample entries run from 0 to 1 for garden and from 0 to 3 for workshop; print
     * and theatre have no sample entry.
     */
    public static int assets_rolessurfaces_gardenchosen = R.drawable.assets_rolessurfaces_gardenchosen;
    public static int assets_rolessurfaces_gardenconfirm = R.drawable.assets_rolessurfaces_gardenconfirm;
    public static int assets_rolessurfaces_gardencta = R.drawable.assets_rolessurfaces_gardencta;
    public static int assets_rolessurfaces_gardenowner = R.drawable.assets_rolessurfaces_gardenowner;
    public static int assets_rolessurfaces_gardenpanel = R.drawable.assets_rolessurfaces_gardenpanel;
    public static int assets_rolessurfaces_gardenplain = R.drawable.assets_rolessurfaces_gardenplain;
    public static int assets_rolessurfaces_gardenrow = R.drawable.assets_rolessurfaces_gardenrow;
    public static int assets_rolessurfaces_gardensample0 = R.drawable.assets_rolessurfaces_gardensample0;
    public static int assets_rolessurfaces_gardensample1 = R.drawable.assets_rolessurfaces_gardensample1;
    public static int assets_rolessurfaces_gardensearch = R.drawable.assets_rolessurfaces_gardensearch;
    public static int assets_rolessurfaces_gardensoft = R.drawable.assets_rolessurfaces_gardensoft;
    public static int assets_rolessurfaces_gardensprout = R.drawable.assets_rolessurfaces_gardensprout;
    public static int assets_rolessurfaces_gardentake = R.drawable.assets_rolessurfaces_gardentake;
    public static int assets_rolessurfaces_gardentile = R.drawable.assets_rolessurfaces_gardentile;
    public static int assets_rolessurfaces_printchosen = R.drawable.assets_rolessurfaces_printchosen;
    public static int assets_rolessurfaces_printconfirm = R.drawable.assets_rolessurfaces_printconfirm;
    public static int assets_rolessurfaces_printcta = R.drawable.assets_rolessurfaces_printcta;
    /**
     * Print, theatre and workshop each carry twelve heading entries, on the same twelve-key set as
     * the garden, print, theatre and workshop activityreference blocks. Garden has none.
     */
    public static int assets_rolessurfaces_printheadingaudience = R.drawable.assets_rolessurfaces_printheadingaudience;
    public static int assets_rolessurfaces_printheadingboard = R.drawable.assets_rolessurfaces_printheadingboard;
    public static int assets_rolessurfaces_printheadingcomplete = R.drawable.assets_rolessurfaces_printheadingcomplete;
    public static int assets_rolessurfaces_printheadingconflict = R.drawable.assets_rolessurfaces_printheadingconflict;
    public static int assets_rolessurfaces_printheadingevents = R.drawable.assets_rolessurfaces_printheadingevents;
    public static int assets_rolessurfaces_printheadingexample = R.drawable.assets_rolessurfaces_printheadingexample;
    public static int assets_rolessurfaces_printheadingform = R.drawable.assets_rolessurfaces_printheadingform;
    public static int assets_rolessurfaces_printheadinghide = R.drawable.assets_rolessurfaces_printheadinghide;
    public static int assets_rolessurfaces_printheadingmine = R.drawable.assets_rolessurfaces_printheadingmine;
    public static int assets_rolessurfaces_printheadingpeople = R.drawable.assets_rolessurfaces_printheadingpeople;
    public static int assets_rolessurfaces_printheadingrelease = R.drawable.assets_rolessurfaces_printheadingrelease;
    public static int assets_rolessurfaces_printheadingreview = R.drawable.assets_rolessurfaces_printheadingreview;
    /**
     * Ink entries exist only for print and cover ten of the twelve keys; board and form are
     * missing.
     */
    public static int assets_rolessurfaces_printinkaudience = R.drawable.assets_rolessurfaces_printinkaudience;
    public static int assets_rolessurfaces_printinkcomplete = R.drawable.assets_rolessurfaces_printinkcomplete;
    public static int assets_rolessurfaces_printinkconflict = R.drawable.assets_rolessurfaces_printinkconflict;
    public static int assets_rolessurfaces_printinkevents = R.drawable.assets_rolessurfaces_printinkevents;
    public static int assets_rolessurfaces_printinkexample = R.drawable.assets_rolessurfaces_printinkexample;
    public static int assets_rolessurfaces_printinkhide = R.drawable.assets_rolessurfaces_printinkhide;
    public static int assets_rolessurfaces_printinkmine = R.drawable.assets_rolessurfaces_printinkmine;
    public static int assets_rolessurfaces_printinkpeople = R.drawable.assets_rolessurfaces_printinkpeople;
    public static int assets_rolessurfaces_printinkrelease = R.drawable.assets_rolessurfaces_printinkrelease;
    public static int assets_rolessurfaces_printinkreview = R.drawable.assets_rolessurfaces_printinkreview;
    public static int assets_rolessurfaces_printminetag = R.drawable.assets_rolessurfaces_printminetag;
    public static int assets_rolessurfaces_printpanel = R.drawable.assets_rolessurfaces_printpanel;
    public static int assets_rolessurfaces_printrow = R.drawable.assets_rolessurfaces_printrow;
    public static int assets_rolessurfaces_printsearch = R.drawable.assets_rolessurfaces_printsearch;
    public static int assets_rolessurfaces_printtake = R.drawable.assets_rolessurfaces_printtake;
    public static int assets_rolessurfaces_printtile = R.drawable.assets_rolessurfaces_printtile;
    public static int assets_rolessurfaces_theatrechosen = R.drawable.assets_rolessurfaces_theatrechosen;
    public static int assets_rolessurfaces_theatreconfirm = R.drawable.assets_rolessurfaces_theatreconfirm;
    public static int assets_rolessurfaces_theatrecta = R.drawable.assets_rolessurfaces_theatrecta;
    public static int assets_rolessurfaces_theatregroupgold = R.drawable.assets_rolessurfaces_theatregroupgold;
    public static int assets_rolessurfaces_theatregroupink = R.drawable.assets_rolessurfaces_theatregroupink;
    public static int assets_rolessurfaces_theatreheadingaudience = R.drawable.assets_rolessurfaces_theatreheadingaudience;
    public static int assets_rolessurfaces_theatreheadingboard = R.drawable.assets_rolessurfaces_theatreheadingboard;
    public static int assets_rolessurfaces_theatreheadingcomplete = R.drawable.assets_rolessurfaces_theatreheadingcomplete;
    public static int assets_rolessurfaces_theatreheadingconflict = R.drawable.assets_rolessurfaces_theatreheadingconflict;
    public static int assets_rolessurfaces_theatreheadingevents = R.drawable.assets_rolessurfaces_theatreheadingevents;
    public static int assets_rolessurfaces_theatreheadingexample = R.drawable.assets_rolessurfaces_theatreheadingexample;
    public static int assets_rolessurfaces_theatreheadingform = R.drawable.assets_rolessurfaces_theatreheadingform;
    public static int assets_rolessurfaces_theatreheadinghide = R.drawable.assets_rolessurfaces_theatreheadinghide;
    public static int assets_rolessurfaces_theatreheadingmine = R.drawable.assets_rolessurfaces_theatreheadingmine;
    public static int assets_rolessurfaces_theatreheadingpeople = R.drawable.assets_rolessurfaces_theatreheadingpeople;
    public static int assets_rolessurfaces_theatreheadingrelease = R.drawable.assets_rolessurfaces_theatreheadingrelease;
    public static int assets_rolessurfaces_theatreheadingreview = R.drawable.assets_rolessurfaces_theatreheadingreview;
    public static int assets_rolessurfaces_theatremetalclip = R.drawable.assets_rolessurfaces_theatremetalclip;
    public static int assets_rolessurfaces_theatrepanel = R.drawable.assets_rolessurfaces_theatrepanel;
    public static int assets_rolessurfaces_theatreperson = R.drawable.assets_rolessurfaces_theatreperson;
    public static int assets_rolessurfaces_theatrerow = R.drawable.assets_rolessurfaces_theatrerow;
    public static int assets_rolessurfaces_theatresearch = R.drawable.assets_rolessurfaces_theatresearch;
    public static int assets_rolessurfaces_theatresheet = R.drawable.assets_rolessurfaces_theatresheet;
    public static int assets_rolessurfaces_theatretake = R.drawable.assets_rolessurfaces_theatretake;
    public static int assets_rolessurfaces_theatretile = R.drawable.assets_rolessurfaces_theatretile;
    public static int assets_rolessurfaces_theatretrunkleft = R.drawable.assets_rolessurfaces_theatretrunkleft;
    public static int assets_rolessurfaces_theatretrunkright = R.drawable.assets_rolessurfaces_theatretrunkright;
    public static int assets_rolessurfaces_workshopaudiencecta = R.drawable.assets_rolessurfaces_workshopaudiencecta;
    public static int assets_rolessurfaces_workshopchosen = R.drawable.assets_rolessurfaces_workshopchosen;
    public static int assets_rolessurfaces_workshopconfirm = R.drawable.assets_rolessurfaces_workshopconfirm;
    public static int assets_rolessurfaces_workshopcta = R.drawable.assets_rolessurfaces_workshopcta;
    public static int assets_rolessurfaces_workshopheadingaudience = R.drawable.assets_rolessurfaces_workshopheadingaudience;
    public static int assets_rolessurfaces_workshopheadingboard = R.drawable.assets_rolessurfaces_workshopheadingboard;
    public static int assets_rolessurfaces_workshopheadingcomplete = R.drawable.assets_rolessurfaces_workshopheadingcomplete;
    public static int assets_rolessurfaces_workshopheadingconflict = R.drawable.assets_rolessurfaces_workshopheadingconflict;
    public static int assets_rolessurfaces_workshopheadingevents = R.drawable.assets_rolessurfaces_workshopheadingevents;
    public static int assets_rolessurfaces_workshopheadingexample = R.drawable.assets_rolessurfaces_workshopheadingexample;
    public static int assets_rolessurfaces_workshopheadingform = R.drawable.assets_rolessurfaces_workshopheadingform;
    public static int assets_rolessurfaces_workshopheadinghide = R.drawable.assets_rolessurfaces_workshopheadinghide;
    public static int assets_rolessurfaces_workshopheadingmine = R.drawable.assets_rolessurfaces_workshopheadingmine;
    public static int assets_rolessurfaces_workshopheadingpeople = R.drawable.assets_rolessurfaces_workshopheadingpeople;
    public static int assets_rolessurfaces_workshopheadingrelease = R.drawable.assets_rolessurfaces_workshopheadingrelease;
    public static int assets_rolessurfaces_workshopheadingreview = R.drawable.assets_rolessurfaces_workshopheadingreview;
    /**
     * Leaves entries exist only for workshop and cover five keys: audience, board, complete,
     * conflict and people.
     */
    public static int assets_rolessurfaces_workshopleavesaudience = R.drawable.assets_rolessurfaces_workshopleavesaudience;
    public static int assets_rolessurfaces_workshopleavesboard = R.drawable.assets_rolessurfaces_workshopleavesboard;
    public static int assets_rolessurfaces_workshopleavescomplete = R.drawable.assets_rolessurfaces_workshopleavescomplete;
    public static int assets_rolessurfaces_workshopleavesconflict = R.drawable.assets_rolessurfaces_workshopleavesconflict;
    public static int assets_rolessurfaces_workshopleavespeople = R.drawable.assets_rolessurfaces_workshopleavespeople;
    public static int assets_rolessurfaces_workshopminetag = R.drawable.assets_rolessurfaces_workshopminetag;
    public static int assets_rolessurfaces_workshoppanel = R.drawable.assets_rolessurfaces_workshoppanel;
    public static int assets_rolessurfaces_workshopradioempty = R.drawable.assets_rolessurfaces_workshopradioempty;
    public static int assets_rolessurfaces_workshopradioselected = R.drawable.assets_rolessurfaces_workshopradioselected;
    public static int assets_rolessurfaces_workshoprow = R.drawable.assets_rolessurfaces_workshoprow;
    public static int assets_rolessurfaces_workshopsample0 = R.drawable.assets_rolessurfaces_workshopsample0;
    public static int assets_rolessurfaces_workshopsample1 = R.drawable.assets_rolessurfaces_workshopsample1;
    public static int assets_rolessurfaces_workshopsample2 = R.drawable.assets_rolessurfaces_workshopsample2;
    public static int assets_rolessurfaces_workshopsample3 = R.drawable.assets_rolessurfaces_workshopsample3;
    public static int assets_rolessurfaces_workshopsearch = R.drawable.assets_rolessurfaces_workshopsearch;
    public static int assets_rolessurfaces_workshopsecondary = R.drawable.assets_rolessurfaces_workshopsecondary;
    public static int assets_rolessurfaces_workshoptake = R.drawable.assets_rolessurfaces_workshoptake;
    public static int assets_rolessurfaces_workshoptile = R.drawable.assets_rolessurfaces_workshoptile;
    public static int assets_together_challengecardv133 = R.drawable.assets_together_challengecardv133;
    public static int assets_together_jointenvelopev133 = R.drawable.assets_together_jointenvelopev133;
    public static int assets_together_pointcardv133 = R.drawable.assets_together_pointcardv133;
    public static int assets_together_supportenvelopev133 = R.drawable.assets_together_supportenvelopev133;
    public static int assets_together_surprisegift = R.drawable.assets_together_surprisegift;
    /**
     * These three names have no assets_ prefix. They sort after every assets_ name because i, r
     * and s all follow a.
     */
    public static int ic_launcher_background = R.drawable.ic_launcher_background;
    public static int rn_edit_text_material = R.drawable.rn_edit_text_material;
    public static int splashscreen_logo = R.drawable.splashscreen_logo;

    /**
     * As in every nested class, the private constructor comes after the fields. Static field
     * initializers do not run through a constructor, so its position has no effect on when or how
     * the fields are set.
     */
    private drawable() {}
  }

  /**
   * A single field. Its value is what R.integer.react_native_dev_server_port held when this class
   * was initialized. The copy is taken once, and this class never reads R.integer again.
   */
  public static final class integer {
    public static int react_native_dev_server_port = R.integer.react_native_dev_server_port;

    private integer() {}
  }

  /**
   * Three fields. Reading one initializes only this class: Java initializes a nested class
   * independently of its enclosing class and of its siblings, so drawable's 704 assignments do not
   * run here.
   */
  public static final class mipmap {
    public static int ic_launcher = R.mipmap.ic_launcher;
    public static int ic_launcher_foreground = R.mipmap.ic_launcher_foreground;
    public static int ic_launcher_round = R.mipmap.ic_launcher_round;

    private mipmap() {}
  }

  /**
   * The raw group has 25 fields: ten assets_alerts names, glim_release_keep and keep, then
   * thirteen public_alerts names. Reading one returns only the int copied from R.raw; nothing in
   * this class opens or plays anything.
   */
  public static final class raw {
    public static int assets_alerts_busyend = R.raw.assets_alerts_busyend;
    public static int assets_alerts_button = R.raw.assets_alerts_button;
    public static int assets_alerts_envelopeopen = R.raw.assets_alerts_envelopeopen;
    public static int assets_alerts_envelopesend = R.raw.assets_alerts_envelopesend;
    public static int assets_alerts_missed = R.raw.assets_alerts_missed;
    public static int assets_alerts_r30 = R.raw.assets_alerts_r30;
    public static int assets_alerts_r34 = R.raw.assets_alerts_r34;
    public static int assets_alerts_r40 = R.raw.assets_alerts_r40;
    public static int assets_alerts_sentknock = R.raw.assets_alerts_sentknock;
    public static int assets_alerts_standard = R.raw.assets_alerts_standard;
    public static int glim_release_keep = R.raw.glim_release_keep;
    public static int keep = R.raw.keep;
    public static int public_alerts_bellv1 = R.raw.public_alerts_bellv1;
    public static int public_alerts_chimev1 = R.raw.public_alerts_chimev1;
    public static int public_alerts_classicv1 = R.raw.public_alerts_classicv1;
    public static int public_alerts_dropv1 = R.raw.public_alerts_dropv1;
    public static int public_alerts_lightpairv1 = R.raw.public_alerts_lightpairv1;
    public static int public_alerts_mutedbellv1 = R.raw.public_alerts_mutedbellv1;
    public static int public_alerts_neutralcallv1 = R.raw.public_alerts_neutralcallv1;
    public static int public_alerts_neutralmessagev1 = R.raw.public_alerts_neutralmessagev1;
    public static int public_alerts_popv1 = R.raw.public_alerts_popv1;
    public static int public_alerts_quietdropv1 = R.raw.public_alerts_quietdropv1;
    public static int public_alerts_softdotv1 = R.raw.public_alerts_softdotv1;
    public static int public_alerts_softlightv1 = R.raw.public_alerts_softlightv1;
    public static int public_alerts_texttonev1 = R.raw.public_alerts_texttonev1;

    private raw() {}
  }

  /**
   * Six fields, each an int copied from R.string rather than text. Code that needs the characters
   * still has to look the value up elsewhere; the field itself holds no string, whatever its name
   * says.
   */
  public static final class string {
    public static int app_name = R.string.app_name;
    public static int gcm_defaultSenderId = R.string.gcm_defaultSenderId;
    public static int google_api_key = R.string.google_api_key;
    public static int google_app_id = R.string.google_app_id;
    public static int project_id = R.string.project_id;
    public static int react_native_dev_server_ip = R.string.react_native_dev_server_ip;

    private string() {}
  }

  /**
   * Two fields whose names keep the exact capitalization used in R.style. This keeps the rule that
   * swapping the R prefix for AppStrings leaves every qualified reference valid.
   */
  public static final class style {
    public static int AppTheme = R.style.AppTheme;
    public static int Theme_App_SplashScreen = R.style.Theme_App_SplashScreen;

    private style() {}
  }
}
