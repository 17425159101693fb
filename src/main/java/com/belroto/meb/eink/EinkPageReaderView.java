/*
 * Handles an e-ink page reader view by passing its page-change, settle, gesture and tap callbacks
 * to the owning EinkASKMuPDFActivity, whose fields hold the shared reader state: current page,
 * button visibility, flash counter and slide offsets. onMoveToChild updates the page label and
 * slider, counts moves toward a background flash, and slides the new child in from the side that
 * matches the move. onSingleTapConfirmed splits the width into a left fifth and a right fifth that
 * turn pages or step focus, and a middle area that toggles the button bars. onScaleBegin blocks
 * that toggle until onTouchEvent sees the next finger-down. On release, onTouchEvent can also step
 * focus and open the next issue.
 */
package com.belroto.meb.eink;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.artifex.mupdf.ASKMuPDFActivity;
import com.artifex.mupdf.PageView;
import com.belroto.meb.GlobalVariables;

import unnamed.AppConfig;
import unnamed.RegionSet;

class EinkPageReaderView extends EinkReaderView {
	
	/**
	 * Owning activity. Every callback reads and writes its fields directly, so besides this
	 * reference the view keeps only showButtonsDisabled.
	 */
	final EinkASKMuPDFActivity activity;

	/**
	 * Set when a pinch begins and cleared by onTouchEvent on the next ACTION_DOWN. While it is
	 * set, a confirmed tap in the middle area does not toggle the button bars.
	 */
	private boolean showButtonsDisabled;

	EinkPageReaderView(EinkASKMuPDFActivity activity, Context context) {
		super(context);
		this.activity = activity;
	}

	@Override
	protected void onChildSetup(int i, View v) {
		// Only the child whose index equals the stored RegionSet index gets its regions as search
		// boxes. Every other child is given null.
		if (RegionSet.instance != null && RegionSet.instance.index == i)
			((PageView) v).setSearchBoxes(RegionSet.instance.regions);
		else
			((PageView) v).setSearchBoxes(null);
		((PageView) v).setLinkHighlighting(activity.pageMode == ASKMuPDFActivity.PageMode.b);
	}

	@Override
	protected void onMoveToChild(int i) {
		// 1 = moving forward (or staying), 0 = moving backward
		int Direction = 0;

		// Direction compares i with the previous index before that index is overwritten below. An
		// equal index counts as forward, so it takes the forward slide.
		if (i > activity.lastPageIndex) {
			Direction = 1;
		} else if (i < activity.lastPageIndex) {
			Direction = 0;
		} else {
			Direction = 1;
		}
		// lastPageIndex is stored before the core check, so it advances even when the document is
		// missing.
		activity.lastPageIndex = i;
		View vChild;
		// With no open document only the missing-document handler runs, and the label, slider,
		// flash, slide and region steps are all skipped.
		if (activity.openedCore == null) {
			GlobalVariables.onDocumentMissing();
		} else {
			activity.currentPage = i;

			activity.updateNavButtons();

			if (activity.invertReadDirection) {
				// Reverse labels count down: with 10 pages, i 0 shows 10. The total drops the
				// extra pages, so 12 pages with leadingExtraPages 1 and trailingExtraPages 1 show /10.
				activity.jumpPageField.setHint(String.format("%s/%d", activity.pageNumberLabel(activity.pageCount - i), activity.pageCount-(activity.leadingExtraPages+activity.trailingExtraPages)));
			} else {
				// Forward labels are 1-based: i 0 shows pageNumberLabel(1), over the same total
				// reduced by the extra pages.
				activity.jumpPageField.setHint(String.format("%s/%d", activity.pageNumberLabel(i + 1), activity.pageCount-(activity.leadingExtraPages+activity.trailingExtraPages)));
			}

			// The slider runs from 0 to pageCount-1, so its progress is the raw child index with
			// the extra pages included.
			activity.pageSlider.setMax(activity.pageCount - 1);
			activity.pageSlider.setProgress(i);
			// The flash, slide and offline-notice steps need the current child. Without one they
			// are skipped, but the log and region check below still run.
			vChild = super.getCurrentView();
			if (vChild != null) {
				// With buttons enabled, moves are counted and every Nth one flashes the
				// background. N is flashEveryNightPortrait, flashEveryNightLandscape, flashEveryDayPortrait or flashEveryDayLandscape by theme and
				// layout. With N 5, moves 1 to 4 skip and move 5 flashes and resets the count to
				// 0. Without buttons every move flashes.
				if (activity.buttonsEnabled) {
					activity.movesSinceFlash++;
					if (activity.currentColorMode.contains("night")) {
						if (!activity.isLandscape) {
							if (activity.movesSinceFlash >= activity.flashEveryNightPortrait) {
								activity.flashBackground();
								activity.setMovesSinceFlash(0);
							}
						} else {
							if (activity.movesSinceFlash >= activity.flashEveryNightLandscape) {
								activity.flashBackground();
								activity.setMovesSinceFlash(0);
							}
						}
					} else {
						if (!activity.isLandscape) {
							if (activity.movesSinceFlash >= activity.flashEveryDayPortrait) {
								activity.flashBackground();
								activity.setMovesSinceFlash(0);
							}
						} else {
							if (activity.movesSinceFlash >= activity.flashEveryDayLandscape) {
								activity.flashBackground();
								activity.setMovesSinceFlash(0);
							}
						}
					}
				} else {
					activity.flashBackground();
				}
				// lastChildX holds the child's last x, with 0 read as unset, so a child at x 0
				// re-seeds it. A shift smaller than one width becomes childXShift: cached 100, x
				// 130, width 600 gives 30. A jump beyond one width negates childXShift; a shift of
				// exactly one width updates neither field.
				if (activity.lastChildX == 0) {
					activity.lastChildX = (int)vChild.getX();
				} else if (activity.lastChildX != (int)vChild.getX()
						&& (int)vChild.getX() - activity.lastChildX < vChild.getWidth()
						&& (int)vChild.getX() - activity.lastChildX > -vChild.getWidth()) {
					activity.childXShift = (int)vChild.getX() - activity.lastChildX;
					activity.lastChildX = (int)vChild.getX();
				} else if ((int)vChild.getX() - activity.lastChildX > vChild.getWidth()
						|| (int)vChild.getX() - activity.lastChildX < -vChild.getWidth()){
					activity.childXShift = activity.childXShift*-1;
					activity.lastChildX = (int)vChild.getX();
				}

				// Forward slides start one width out; reflowed pages add childXShift, fixed pages
				// do not. Backward slides start at minus one width plus childXShift.
				if (Direction != 0) {
					if (activity.isLandscape) super.slideViewOntoTopScreen(vChild,vChild.getWidth(),0);
					else super.slideViewOntoTopScreen(vChild,vChild.getWidth()+activity.childXShift,0);
				} else {
					// Backward slides also pass a second position: the right edge of readerView's
					// current view plus childXShift. Forward slides pass 0 there.
					super.slideViewOntoTopScreen(vChild,-vChild.getWidth()+activity.childXShift,
							activity.readerView.getCurrentView().getLeft() + activity.readerView.getCurrentView().getWidth()+activity.childXShift);
				}
				// The offline notice is shown only when checkInternetConnection returns false and
				// the child's f flag is true. Every other case hides it.
				if(activity.checkInternetConnection() || !((PageView) vChild).f) {
					activity.hideOfflineNotice();
				} else {
					activity.showOfflineNotice();
				}
			}

			activity.LogD("ASKMuPD", "onMoveToChild :" + i);
			// Leaving the page that a stored search result belongs to drops that result and has
			// readerView set up its children again.
			if (RegionSet.instance != null && RegionSet.instance.index != i) {
				RegionSet.instance = null;
				activity.readerView.resetupChildren();
			}
		}
	}

	@Override
	protected void onUnsettle(View view) {
		((PageView) view).d();
	}

	@Override
	protected void onSettle(View view) {
		// onSettle skips a null view. onUnsettle calls through the cast without a check, so it
		// needs a non-null PageView.
		if (view != null)
			((PageView) view).c();
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector d) {
		// Both buttons are refreshed first, then the middle-tap toggle is blocked until the next
		// finger-down.
		activity.updateTopButton();
		activity.updateBottomButton();
		showButtonsDisabled = true;

		return super.onScaleBegin(d);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Button state is refreshed on every scroll step, before the base view handles the scroll.
		activity.updateTopButton();
		activity.updateBottomButton();
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// A double tap only toggles zoom at the tap point and reports the event as handled. The
		// base onDoubleTap is not called.
		super.toggleActualZoom(e);
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		new StringBuilder().append("-------- tap on page = ").append(activity.currentPage);
		// Every confirmed tap is reported to GlobalVariables first, whatever zone it lands in.
		GlobalVariables.onPageTap();

		// Zones are tested in order: the top-right corner in landscape only (right fifth, top 35%
		// of height), then the left fifth, then the right fifth, then the middle. With a 1000 by
		// 1000 landscape view, a tap at (900, 200) takes this branch, a tap at (900, 500) the
		// right-fifth branch and a tap at (500, 500) the middle.
		if (e.getX() > super.getWidth()*4/5 && e.getY() < super.getHeight()*0.35 && activity.isLandscape) {
			// The hand test is true for right hand with normal order, or left hand with reversed
			// order. Tracing all four cases, in this corner a right hand always steps focus back
			// and a left hand steps it forward, the same as the left fifth in landscape; read
			// direction only changes the argument and the alert.
			if ((activity.useRightHand && !activity.invertReadDirection) || (!activity.useRightHand && activity.invertReadDirection)) {
				if (activity.isLandscape) {
					if (activity.invertReadDirection) {
						// A focus step that fails forward shows the end alert and opens the next
						// issue if there is one. A step that fails backward shows only the
						// beginning alert. A step that succeeds refreshes both buttons 200 ms
						// later on uiHandler.
						if (!super.moveToNextFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					} else {
						if (!super.moveToPrevFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					}
				}
			} else {
				if (activity.isLandscape) {
					if (activity.invertReadDirection) {
						if (!super.moveToPrevFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					} else {
						if (!super.moveToNextFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					}
				}
			}
		} else if (e.getX() < super.getWidth()/5) {
			// Left fifth: tracing the four hand and direction cases, a right hand goes back and a
			// left hand goes forward. In landscape this is done by focus steps, in portrait by
			// whole-page moves.
			if ((activity.useRightHand && !activity.invertReadDirection) || (!activity.useRightHand && activity.invertReadDirection)) {
				if (activity.isLandscape) {
					if (activity.invertReadDirection) {
						if (!super.moveToNextFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					} else {
						if (!super.moveToPrevFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					}
				} else {
					// The portrait end alert depends on currentPage as read right after the move
					// call. In reversed order the last index counts as the beginning and index 0
					// as the end, and only the end case opens the next issue.
					if (activity.invertReadDirection) {
						super.moveToNext();
					} else {
						super.moveToPrevious();
					}
					if (activity.currentPage == activity.pageCount-1) {
						if (activity.invertReadDirection) {
							activity.showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						} else {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						}
					} else if (activity.currentPage == 0) {
						if (activity.invertReadDirection) {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						} else {
							activity.showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						}
					}
				}
			} else {
				if (activity.isLandscape) {
					if (activity.invertReadDirection) {
						if (!super.moveToPrevFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					} else {
						if (!super.moveToNextFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					}
				} else {
					if (activity.invertReadDirection) {
						super.moveToPrevious();
					} else {
						super.moveToNext();
					}
					if (activity.currentPage == activity.pageCount-1) {
						if (activity.invertReadDirection) {
							activity.showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						} else {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						}
					} else if (activity.currentPage == 0) {
						if (activity.invertReadDirection) {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						} else {
							activity.showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						}
					}
				}
			}
		} else if (e.getX() > super.getWidth()*4/5) {
			// Right fifth: this mirrors the left fifth, so a right hand goes forward and a left
			// hand goes back, by focus steps in landscape and page moves in portrait.
			if ((activity.useRightHand && !activity.invertReadDirection) || (!activity.useRightHand && activity.invertReadDirection)) {
				if (activity.isLandscape) {
					if (activity.invertReadDirection) {
						if (!super.moveToPrevFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					} else {
						if (!super.moveToNextFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					}
				} else {
					if (activity.invertReadDirection) {
						super.moveToPrevious();
					} else {
						super.moveToNext();
					}
					if (activity.currentPage == activity.pageCount-1) {
						if (activity.invertReadDirection) {
							activity.showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						} else {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						}
					} else if (activity.currentPage == 0) {
						if (activity.invertReadDirection) {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						} else {
							activity.showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						}
					}
				}
			} else {
				if (activity.isLandscape) {
					if (activity.invertReadDirection) {
						if (!super.moveToNextFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					} else {
						if (!super.moveToPrevFocus(activity.invertReadDirection)) {
							activity.showAlertMessage("Begining of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						} else {
							activity.uiHandler.postDelayed(new Runnable() {
								public final void run() {
									activity.updateTopButton();
									activity.updateBottomButton();
								}
							}, 200);
						}
					}


				} else {
					if (activity.invertReadDirection) {
						super.moveToNext();
					} else {
						super.moveToPrevious();
					}
					if (activity.currentPage == activity.pageCount-1) {
						if (activity.invertReadDirection) {
							activity.showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						} else {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						}
					} else if (activity.currentPage == 0) {
						if (activity.invertReadDirection) {
							activity.showAlertMessage("End of book \n\n \u0e08\u0e1a\u0e40\u0e25\u0e48\u0e21\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
							if (activity.hasNextIssue())
								activity.openNextIssue();
						} else {
							activity.showAlertMessage("Beginning of book \n\n \u0e2b\u0e19\u0e49\u0e32\u0e41\u0e23\u0e01\u0e41\u0e25\u0e49\u0e27\u0e04\u0e23\u0e31\u0e1a");
						}
					}
				}
			}
		} else if (!showButtonsDisabled) {
			if (activity.pageMode != ASKMuPDFActivity.PageMode.c) {
				activity.readerView.getDisplayedView();
			}
			// A middle tap flips both button bars between shown and hidden, but only when no pinch
			// has begun since the last finger-down.
			if (!activity.buttonsShown) {
				activity.showButtons();
			} else {
				activity.hideButtons();
			}
		}
		// The base handler runs for every tap, after any page move or toggle above.
		return super.onSingleTapConfirmed(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On old SDKs the raw action is compared and only the finger-down reset runs. The release
		// handling below is limited to the masked-action path.
		if (AppConfig.isOldSdk) {
			if (event.getAction() == MotionEvent.ACTION_DOWN)
				showButtonsDisabled = false;
		} else {
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
				showButtonsDisabled = false;

			// With settleOnRelease, lifting the finger in landscape tries a forward focus step and
			// opens the next issue when that step fails. In portrait nothing moves: the next issue
			// opens only when currentPage is already the last index in normal order, or 0 in
			// reversed order.
			if (activity.settleOnRelease && event.getActionMasked() == MotionEvent.ACTION_UP) {
				if (activity.isLandscape) {
					if (activity.invertReadDirection) {
						if (!super.moveToNextFocus(activity.invertReadDirection)) {
							if (activity.hasNextIssue())
								activity.openNextIssue();
						}
					} else {
						if (!super.moveToNextFocus(activity.invertReadDirection)) {
							if (activity.hasNextIssue())
								activity.openNextIssue();
						}
					}
					((EinkReaderView) activity.readerView).EinkpostSettle();
				} else {
					if (activity.currentPage == activity.pageCount - 1 && !activity.invertReadDirection) {
						if (activity.hasNextIssue())
							activity.openNextIssue();
					}
					if (activity.currentPage == 0 && activity.invertReadDirection) {
						if (activity.hasNextIssue())
							activity.openNextIssue();
					}
				}

				// LockScreen(false) and EinkpostSettle then run for both orientations.
				activity.LockScreen(false);

				((EinkReaderView) activity.readerView).EinkpostSettle();
			}
		}

		// The base view still gets every event, including a release handled above.
		return super.onTouchEvent(event);
	}
}
